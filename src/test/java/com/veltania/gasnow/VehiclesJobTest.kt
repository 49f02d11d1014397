/*
 * Drives the vehicle screens under Robolectric. Each screen is built from the intent the previous
 * one started for a result, and results are handed back by hand with receiveResult, in reverse
 * order. One test goes map, welcome, wizard; another goes map, vehicles list, editor. Checks read
 * ApplicationSettings, which outlives tests, so the helpers at the bottom reset its vehicle fields
 * first. The map's quick fuel buttons are read as drawable resource ids and compared with the
 * vehicle's fuel types.
 */
package com.veltania.gasnow

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.veltania.gasnow.activities.MapActivity
import com.veltania.gasnow.activities.VehicleActivity
import com.veltania.gasnow.activities.VehiclesActivity
import com.veltania.gasnow.activities.WelcomeActivity
import com.veltania.gasnow.activities.WelcomeEditActivity
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.entities.FuelType
import com.veltania.gasnow.entities.Vehicle
import com.veltania.gasnow.entities.VehicleType
import com.veltania.gasnow.fragments.PickerFragment
import com.veltania.gasnow.utilities.Utilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Welcome wizard on the first start, vehicles from the menu; the map's fuel buttons follow. */
@RunWith(RobolectricTestRunner::class)
class VehiclesJobTest {

    @Test
    fun theFirstStartCreatesTheVehicleWhoseFuelsMakeTheQuickButtons() {
        // With no vehicle kept, the map must start WelcomeActivity for a result.
        forgetVehicles()
        val map = StandIn.startMap(background = true).get()
        val welcome = shadowOf(map).nextStartedActivityForResult
        assertEquals(WelcomeActivity::class.java.name, welcome.intent.component!!.className)

        // The welcome screen is built from the intent the map started, so it gets the same extras.
        val welcomeActivity = Robolectric.buildActivity(WelcomeActivity::class.java, welcome.intent).setup().get()
        welcomeActivity.findViewById<Button>(R.id.create_button).performClick()
        val edit = shadowOf(welcomeActivity).nextStartedActivityForResult
        val wizard = Robolectric.buildActivity(WelcomeEditActivity::class.java, edit.intent).setup().get()
        // One confirm button moves the wizard through each of its four steps.
        val confirm = wizard.findViewById<Button>(R.id.confirm_button)

        // 1 type (second row: saloon), 2 name, 3 fuels, 4 tank.
        wizard.findViewById<RecyclerView>(R.id.vehicle_type_recycler_view).getChildAt(1).performClick()
        confirm.performClick()
        wizard.findViewById<EditText>(R.id.name_edit).apply { requestFocus(); setText("Family car") }
        confirm.performClick()
        val fuels = wizard.findViewById<RecyclerView>(R.id.fuel_type_recycler_view)
        // Waits for more than four fuel rows, so rows 0 to 4 exist to be clicked.
        settle { fuels.childCount > 4 }
        // Rows B7, B7+, B10, E10, E5...; E10 is preselected: taking away the only fuel is refused.
        for (row in listOf(3, 2, 3, 4)) fuels.getChildAt(row).performClick()
        confirm.performClick()
        wizard.findViewById<EditText>(R.id.tank_edit).setText("55")
        confirm.performClick()
        // Finishing the last step sets WELCOME_RESULT_CODE.
        assertEquals(Consts.WELCOME_RESULT_CODE, shadowOf(wizard).resultCode)

        // The wizard's result goes to the welcome screen, which must answer with the same code;
        // that answer is then handed to the map.
        shadowOf(welcomeActivity).receiveResult(edit.intent, Consts.WELCOME_RESULT_CODE, null)
        assertEquals(Consts.WELCOME_RESULT_CODE, shadowOf(welcomeActivity).resultCode)
        shadowOf(map).receiveResult(welcome.intent, Consts.WELCOME_RESULT_CODE, null)

        val vehicle = ApplicationSettings.vehicles.single()
        assertEquals(VehicleType.SALOON, vehicle.type)
        assertEquals("Family car", vehicle.name)
        assertEquals(listOf(FuelType.B10, FuelType.E5), vehicle.fuelTypes)
        assertEquals(55u, vehicle.tankLiters)
        // The quick buttons must follow the vehicle's fuel types in the same order.
        assertEquals(vehicle.fuelTypes.map { it.toResourceId() }, fuelButtons(map))
    }

    @Test
    fun vehiclesAreAddedSelectedDeletedAndEditedFromTheMenuAndTheFuelButtons() {
        keepOneCar()
        val map = StandIn.startMap(background = true).get()
        // The kept car's two fuels give exactly two quick buttons.
        assertEquals(listOf(FuelType.B7, FuelType.B7_PLUS).map { it.toResourceId() }, fuelButtons(map))

        // The menu's vehicles row: the list, with the only vehicle undeletable.
        tapMenu(map, R.id.menu_vehicles_layout)
        val list = shadowOf(map).nextStartedActivityForResult
        assertEquals(Consts.VEHICLES_REQUEST_CODE, list.requestCode)
        val vehicles = Robolectric.buildActivity(VehiclesActivity::class.java, list.intent).setup().get()
        val rows = vehicles.findViewById<RecyclerView>(R.id.vehicle_recycler_view)
        // With only one vehicle, its delete button is disabled.
        assertFalse(rows.getChildAt(0).findViewById<View>(R.id.delete_button).isEnabled)

        // Add an SUV through the picker, select it, delete the car, save.
        vehicles.findViewById<View>(R.id.add_button).performClick()
        // Looks up the picker's list again on each call; it is null until the picker is shown.
        val picker = { vehicles.findViewById<View>(R.id.picker_layout).findViewById<RecyclerView?>(R.id.recycler_view) }
        // Waits for more than four picker rows and for the picker's scroll view to have scrolled.
        settle(vehicles) { (picker()?.childCount ?: 0) > 4 && vehicles.findViewById<View>(R.id.picker_layout).findViewById<View>(R.id.scroll_view).scrollY > 0 }

        // The picker row's index is SUV's position in Utilities.vehicleTypes.
        picker()!!.getChildAt(Utilities.vehicleTypes.indexOf(VehicleType.SUV)).performClick()
        settle(vehicles) { rows.childCount == 2 }
        // The new SUV, in row 1, is selected before the car in row 0 is deleted.
        rows.getChildAt(1).performClick()
        rows.getChildAt(0).findViewById<View>(R.id.delete_button).performClick()
        settle { rows.childCount == 1 }
        // With the SUV now alone, its delete button is disabled again.
        assertFalse(rows.getChildAt(0).findViewById<View>(R.id.delete_button).isEnabled)
        (vehicles.findViewById<View>(R.id.save_button).parent as View).performClick()
        assertEquals(Consts.VEHICLES_RESULT_CODE, shadowOf(vehicles).resultCode)
        shadowOf(map).receiveResult(list.intent, Consts.VEHICLES_RESULT_CODE, null)
        assertEquals(listOf(VehicleType.SUV), ApplicationSettings.vehicles.map { it.type })

        // The fuel menu's edit button: rename the SUV and add E10 to its fuels.
        map.findViewById<View>(R.id.context_button).performClick()
        map.findViewById<View>(R.id.context_edit_button).performClick()
        val edit = shadowOf(map).nextStartedActivityForResult
        // The edit targets vehicle index 0, the only vehicle.
        assertEquals(0, edit.intent.getIntExtra("vehicle_index", -1))
        val vehicle = Robolectric.buildActivity(VehicleActivity::class.java, edit.intent).setup().get()
        vehicle.findViewById<EditText>(R.id.name_edit).apply { requestFocus(); setText("Holiday SUV"); clearFocus() }
        val fuels = vehicle.findViewById<RecyclerView>(R.id.fuel_type_recycler_view)
        // The fuel row's index is E10's position in Utilities.fuelTypes; E10 is added after B7 and
        // B7+.
        fuels.getChildAt(Utilities.fuelTypes.indexOf(FuelType.E10)).performClick()
        (vehicle.findViewById<View>(R.id.save_button).parent as View).performClick()
        // Passes on whatever result code the editor set.
        shadowOf(map).receiveResult(edit.intent, shadowOf(vehicle).resultCode, null)

        assertEquals("Holiday SUV", ApplicationSettings.vehicle.name)
        val fuelTypes = listOf(FuelType.B7, FuelType.B7_PLUS, FuelType.E10)
        assertEquals(fuelTypes, ApplicationSettings.vehicles.single().fuelTypes)
        // The buttons may update after the result, so this waits until there are three.
        settle { fuelButtons(map).size == 3 }
        assertEquals(fuelTypes.map { it.toResourceId() }, fuelButtons(map))

        // A row's edit button: the editor's result reaches the list, which hands it on and closes.
        tapMenu(map, R.id.menu_vehicles_layout)
        val again = shadowOf(map).nextStartedActivityForResult
        val list2 = Robolectric.buildActivity(VehiclesActivity::class.java, again.intent).setup().get()
        list2.findViewById<RecyclerView>(R.id.vehicle_recycler_view).getChildAt(0).findViewById<View>(R.id.edit_button).performClick()
        val rowEdit = shadowOf(list2).nextStartedActivityForResult
        val editor = Robolectric.buildActivity(VehicleActivity::class.java, rowEdit.intent).setup().get()
        editor.findViewById<EditText>(R.id.name_edit).apply { requestFocus(); setText("Mountain SUV"); clearFocus() }
        (editor.findViewById<View>(R.id.save_button).parent as View).performClick()
        // The editor's result goes to the list, which must set VEHICLES_RESULT_CODE; the map then
        // receives that.
        shadowOf(list2).receiveResult(rowEdit.intent, shadowOf(editor).resultCode, null)
        assertEquals(Consts.VEHICLES_RESULT_CODE, shadowOf(list2).resultCode)
        shadowOf(map).receiveResult(again.intent, Consts.VEHICLES_RESULT_CODE, null)
        assertEquals("Mountain SUV", ApplicationSettings.vehicles.single().name)
    }

    @Test
    fun aShownVehiclePickerComesBackWhenTheScreenIsRecreated() {
        keepOneCar()
        // The controller is kept so the same screen can be recreated.
        val list = Robolectric.buildActivity(VehiclesActivity::class.java).setup()
        list.get().findViewById<View>(R.id.add_button).performClick()
        settle(list.get()) { list.get().supportFragmentManager.fragments.any { it is PickerFragment } }

        // Recreating destroys and rebuilds the activity; the picker fragment must still be there
        // afterwards.
        list.recreate()
        assertTrue(list.get().supportFragmentManager.fragments.any { it is PickerFragment })
    }

    /** The map's quick fuel buttons: the images of the buttons added beside the context button. */
    private fun fuelButtons(map: MapActivity): List<Int> {
        // The quick buttons are the context button's siblings that have no id; each one's image is
        // read as the resource id it was created from.
        val parent = map.findViewById<View>(R.id.context_button).parent as ViewGroup
        return (0 until parent.childCount).map { parent.getChildAt(it) }
            .filter { it.id == View.NO_ID }
            .map { shadowOf((it as ImageButton).drawable).createdFromResId }
    }
}

/** A first start: no vehicle kept yet (the settings object outlives the tests run before). */
fun forgetVehicles() = listOf("_vehicle", "_vehicles").forEach {
    // Uses reflection to set the private backing fields to null on the ApplicationSettings object.
    ApplicationSettings::class.java.getDeclaredField(it).apply { isAccessible = true }.set(ApplicationSettings, null)
}

/** A start with one vehicle kept: the default car (B7, B7+), so no welcome opens. */
fun keepOneCar() {
    forgetVehicles()
    ApplicationSettings.vehicles = listOf(Vehicle(VehicleType.CAR))
}

/** A tap on a row of the map's menu (the rows answer touches, not clicks). */
fun tapMenu(map: MapActivity, row: Int) {
    // Only an ACTION_UP at (0, 0) is sent; no DOWN comes before it.
    map.findViewById<View>(row).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
}
