/*
 * Lets the user pick which brands, payments and services the current vehicle filters by, and shows
 * how many are picked. onCreateView reads the vehicle's filters into three sets that the adapters
 * share and edit in place. show() reads them again each time the panel opens, and hide() writes
 * them back before calling the owner's callback. The hidden flag keeps show() and hide() from
 * running twice in a row, and both do nothing once the fragment manager has saved its state.
 */
package com.veltania.gasnow.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.Payment
import com.veltania.gasnow.entities.Service
import com.veltania.gasnow.entities.SettingsItem
import com.veltania.gasnow.utilities.ActivityAnalytics
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.Utilities
import com.veltania.gasnow.views.BrandAdapterMode
import com.veltania.gasnow.views.BrandRecyclerAdapter
import com.veltania.gasnow.views.PaymentAdapterMode
import com.veltania.gasnow.views.PaymentRecyclerAdapter
import com.veltania.gasnow.views.ServiceAdapterMode
import com.veltania.gasnow.views.ServiceRecyclerAdapter

/**
 * Full-screen filters of the current vehicle: brands, payments and services. The adapters change
 * the selection sets in place; hide() writes them to the vehicle and stores the vehicles before
 * the owner's onHide refreshes the map.
 */
class FilterFragment : Fragment() {

    /**
     * Starts true, so the first show() goes through; only show() and hide() change it.
     */
    private var hidden: Boolean = true
    private var onHide: () -> Unit = {}

    /**
     * The adapters are given these same set instances, so loading clears and refills them in place
     * and the adapters always see the current selection.
     */
    private val brandIds = HashSet<String>()
    private val payments = HashSet<Payment>()
    private val services = HashSet<Service>()

    private var counterText: TextView? = null
    /**
     * Holds the brand, payment and service lists in that order; setupBrands relies on the brand
     * list being first.
     */
    private val recyclerViews = ArrayList<RecyclerView>()

    fun setOnHide(onHide: () -> Unit) {
        this.onHide = onHide
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val fragmentView = inflater.inflate(R.layout.filter_fragment, container, false)
        // The adapters log their clicks through the hosting activity (ActivityAnalytics).
        val activity = requireActivity()

        // The sets must be filled before the adapters are made, since each adapter is handed its
        // set and shows what it contains.
        loadFilters()

        counterText = fragmentView.findViewById(R.id.counter_text)
        fragmentView.findViewById<ImageButton>(R.id.back_button).setOnClickListener { hide() }

        val paymentAdapter = PaymentRecyclerAdapter(activity, PaymentAdapterMode.SELECTION, Utilities.payments, payments) { showCounter() }
        val serviceAdapter = ServiceRecyclerAdapter(activity, ServiceAdapterMode.SELECTION, Utilities.services, services) { showCounter() }

        // onCreateView can run again when the view is recreated, and clearing drops the lists of
        // the old view.
        recyclerViews.clear()
        // The brand list starts with no adapter and one column; setupBrands sets both just below.
        for ((id, adapter, columnCount) in listOf(
            Triple(R.id.brand_recycler_view, null, 1),
            Triple(R.id.payment_recycler_view, paymentAdapter, paymentAdapter.columnCount),
            Triple(R.id.service_recycler_view, serviceAdapter, serviceAdapter.columnCount))) {
            val recyclerView = fragmentView.findViewById<RecyclerView>(id)
            recyclerView.layoutManager = GridLayoutManager(activity, columnCount)
            recyclerView.adapter = adapter
            recyclerViews.add(recyclerView)
        }
        setupBrands()

        showCounter()
        return fragmentView
    }

    fun show() {
        if (!hidden) {
            return
        }

        (view?.parent as? FragmentContainerView)?.visibility = View.VISIBLE

        // The container is already visible at this point, but no transaction is committed after
        // the state is saved; hidden stays true, so a later show() runs these steps again.
        if (parentFragmentManager.isStateSaved) {
            return
        }

        (activity as? ActivityAnalytics)?.analytics?.setScreen(Analytics.Screen.FILTERS)
        parentFragmentManager.beginTransaction().show(this).commitAllowingStateLoss()
        hidden = false
        // Reads the vehicle again so that changes made while the panel was hidden appear.
        reload()
    }

    fun hide() {
        if (hidden || parentFragmentManager.isStateSaved) {
            return
        }

        // The filters are saved before onHide runs, so the owner redraws the map with the new
        // selection.
        saveFilters()
        (activity as? ActivityAnalytics)?.analytics?.setScreen(Analytics.Screen.DEFAULT)
        parentFragmentManager.beginTransaction().hide(this).commitAllowingStateLoss()
        (view?.parent as? FragmentContainerView)?.visibility = View.GONE
        hidden = true
        showCounter()
        onHide()
    }

    /**
     * The vehicle (or its filters) may have changed while the filters were hidden: the selection is
     * read again from the current vehicle and its count shown.
     */
    fun updateCounter() {
        // While hidden, the sets may be stale and are read again; while shown, they hold the
        // user's unsaved picks, which a reload would undo.
        if (hidden) {
            reload()
        } else {
            showCounter()
        }
    }

    /**
     * The brands come with the configuration, which may arrive after the view is made, so their
     * list is built again each time the filters are shown.
     */
    private fun setupBrands() {
        // Returns without a change when the fragment is no longer attached.
        val activity = activity ?: return
        val settingsItems = ApplicationSettings.settingsItems.sortedWith(SettingsItem.NameComparator())
        val brandAdapter = BrandRecyclerAdapter(activity, BrandAdapterMode.MULTIPLE_SELECTION, settingsItems, brandIds) { showCounter() }
        // The first list is the brand list, and its column count follows the new adapter.
        recyclerViews.firstOrNull()?.apply {
            (layoutManager as GridLayoutManager).spanCount = brandAdapter.columnCount
            adapter = brandAdapter
        }
    }

    private fun reload() {
        loadFilters()
        setupBrands()
        // Every adapter is told its data changed, because the sets were refilled underneath them.
        recyclerViews.forEach { it.adapter?.notifyDataSetChanged() }
        showCounter()
    }

    private fun loadFilters() {
        val vehicle = ApplicationSettings.vehicle
        brandIds.clear()
        brandIds.addAll(vehicle.brandIds)
        payments.clear()
        // The vehicle keeps payments and services as flag values; Utilities turns them into sets
        // here and back into flags in saveFilters.
        payments.addAll(Utilities.getPayments(vehicle.payments))
        services.clear()
        services.addAll(Utilities.getServices(vehicle.services))
    }

    private fun saveFilters() {
        val vehicle = ApplicationSettings.vehicle
        // toSet makes a copy, so later picks do not reach the vehicle until the next hide().
        vehicle.brandIds = brandIds.toSet()
        vehicle.payments = Utilities.getPaymentFlags(payments).toUInt()
        vehicle.services = Utilities.getServiceFlags(services).toUInt()
        // The current vehicle is one of the stored vehicles, so storing the list keeps its filters.
        ApplicationSettings.vehicles = ApplicationSettings.vehicles
    }

    /**
     * The number of active filters, beside the title and on the map's filters button.
     */
    private fun showCounter() {
        // For example, 2 brands, 1 payment and no service show "3"; with none, the title text is
        // empty and the map button's counter is hidden.
        val count = brandIds.size + payments.size + services.size
        val text = if (count > 0) count.toString() else ""
        counterText?.text = text
        // The map's filter counter sits in the activity layout, so it is looked up there, and the
        // update is skipped when it is not found or the fragment is detached.
        activity?.findViewById<TextView>(R.id.filters_counter_text)?.apply {
            this.text = text
            visibility = if (count > 0) View.VISIBLE else View.GONE
        }
    }
}
