/*
 * Turns a list of station push pins into RecyclerView rows for four display modes. In LIST mode on
 * a portrait screen with ads active, it also inserts AdManager.BannerModel entries every few
 * stations. Station rows show price, full-tank total, a consumption-based cost, level colours,
 * facility closure icons and any note, while ad rows host the banner's view. Banners report back
 * through a callback: true adds their position to loadingAdPositions and starts a one-second timer
 * whose ticks post BannerRefreshTask work to the main looper until no banner is loading, and false
 * stores the position until update() notifies it. cleanUp stops that timer and empties both sets.
 */
package com.veltania.gasnow.views

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.activities.MapActivity
import com.veltania.gasnow.entities.FuelPrice
import com.veltania.gasnow.entities.FuelType
import com.veltania.gasnow.entities.OpeningHoursType
import com.veltania.gasnow.entities.StationPushPin
import com.veltania.gasnow.utilities.AdManager
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.Utilities
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Needs a non-null context, because orientation, the colours for rows without a level and the
 * main-looper handlers all dereference it, and list-mode clicks cast it to MapActivity. callback,
 * when set, receives the station of a tapped row in the list modes.
 */
@Suppress("UNCHECKED_CAST")
class GasStationRecyclerAdapter(private val context: Context?, private val mode: GasStationAdapterMode, private val pushPins: List<StationPushPin>, private val callback: ((StationPushPin) -> Unit)? = null): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
   companion object {
      private const val TYPE_ITEM = 0
      private const val TYPE_AD = 1
   }

   /**
    * At most one timer exists: scheduleAdRefresh creates it only while this is null, and it is
    * cancelled and reset once no banner is loading or when cleanUp runs.
    */
   private var refreshTimer: Timer? = null
   /**
    * Built once at construction, so ad placement reflects the mode, orientation and ad state of
    * that moment. Each entry is a StationPushPin or an AdManager.BannerModel, and both position
    * sets index into this list.
    */
   private var items: List<Any> = insertAds(pushPins)
   /**
    * Positions that a banner callback reported with false; they are notified only when update() is
    * called.
    */
   private val changedPositions = HashSet<Int>()
   /**
    * Positions of banners reported with true whose view is still loading; it is internal so that
    * BannerRefreshTask can drop a position once its view is ready.
    */
   internal val loadingAdPositions = HashSet<Int>()
   private val inflater = LayoutInflater.from(context)

   override fun getItemViewType(position: Int): Int {
      // Uses the same three conditions as insertAds, so banner entries map to TYPE_AD only when
      // ads were inserted; in every other case the row is a station row.
      return if (mode == GasStationAdapterMode.LIST && (orientation == Configuration.ORIENTATION_PORTRAIT && AdManager.instance.isActive)) {
         if (items[position] is StationPushPin) TYPE_ITEM else TYPE_AD
      } else {
         TYPE_ITEM
      }
   }

   override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
      val item = items[position]
      if (item is StationPushPin && viewHolder is GasStationViewHolder) {
         val pushPin: StationPushPin = item
         val fuelPrice = pushPin.fuelPrice
         var level = FuelPrice.Level.NOT_DEFINED

         var color: Int
         var endColor: Int
         if (fuelPrice != null) {
            var total = 0.0
            // A price at or below 0.0001 counts as no price: the level stays NOT_DEFINED, the date
            // is cleared and the tank total stays 0.
            if (fuelPrice.price > 0.0001) {
               level = fuelPrice.level
               viewHolder.priceDateText.text = Utilities.timeText(fuelPrice.date)
               // Cost of a full tank: a price of 1.859 with a 50-litre tank gives 92.95, shown
               // with one decimal because it is under 100, while 2.1 with 60 litres gives 126,
               // shown with none.
               total = fuelPrice.price * ApplicationSettings.vehicle.tankLiters.toDouble()
            } else {
               viewHolder.priceDateText.text = null
            }
            // The icon resource name is the fuel type's resource name plus _white when a price
            // level colours the row, or _black on the plain background.
            viewHolder.fuelTypeImage.setImageResource(CoreHelper.getDrawableIdentifier("${fuelPrice.fuelType.toResourceName()}_${if (level != FuelPrice.Level.NOT_DEFINED) "white" else "black"}"))
            viewHolder.totalText.text = Utilities.priceText(total, if (total < 100.0) "%.1f" else "%.0f")

            viewHolder.priceText.text = Utilities.priceText(fuelPrice.price, "%.3f")
            if (level != FuelPrice.Level.NOT_DEFINED) {
               viewHolder.trendImage.setImageResource(if (fuelPrice.increase) R.drawable.increase else R.drawable.decrease)
               viewHolder.trendImage.visibility = View.VISIBLE
            } else {
               viewHolder.trendImage.visibility = View.GONE
            }

            viewHolder.costText.text = Utilities.priceText(pushPin, ApplicationSettings.vehicle.consumption)
         } else {
            viewHolder.fuelTypeImage.setImageResource(FuelType.NOT_DEFINED.toResourceId())
            viewHolder.priceDateText.text = null
            viewHolder.priceText.text = Utilities.priceText(0.0, "%.3f")
            viewHolder.totalText.text = Utilities.priceText(0.0, "%.1f")
            viewHolder.costText.text = Utilities.priceText(pushPin, 0.0)
            viewHolder.trendImage.visibility = View.GONE
         }

         // A defined level gives light text and a gradient between the colour resources named
         // start_ and end_, each followed by the lowercase level name and _price_color. Without a
         // level, the row uses normal text and the background colour at both ends.
         if (level != FuelPrice.Level.NOT_DEFINED) {
            viewHolder.color = CoreHelper.getColor(R.color.light_text_color)
            color = CoreHelper.getColor("start_${level.name.lowercase(Locale.ROOT)}_price_color")
            endColor = CoreHelper.getColor("end_${level.name.lowercase(Locale.ROOT)}_price_color")
         } else {
            val resources = context!!.resources
            viewHolder.color = CoreHelper.getColor(resources, R.color.text_color)
            color = CoreHelper.getColor(resources, R.color.background_color)
            endColor = CoreHelper.getColor(resources, R.color.background_color)
         }

         val levelLayout = viewHolder.levelLayout
         // A GripLayout draws its own gradient from the two colours. Any other layout gets a
         // left-to-right GradientDrawable, or a flat colour when both ends match, as they do when
         // there is no level.
         if (levelLayout is GripLayout) {
            val gripLayout = levelLayout
            gripLayout.startColor = color
            gripLayout.endColor = endColor
         } else {
            if (color != endColor) {
               levelLayout.background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(color, endColor))
            } else {
               levelLayout.setBackgroundColor(color)
            }
         }

         viewHolder.verticalSeparator?.setBackgroundColor(viewHolder.color)
         viewHolder.priceDateText.setTextColor(viewHolder.color)
         viewHolder.priceText.setTextColor(viewHolder.color)
         viewHolder.separator1.setBackgroundColor(viewHolder.color)
         viewHolder.tankImage.setImageResource(if (level != FuelPrice.Level.NOT_DEFINED) R.drawable.popup_tank else R.drawable.popup_tank_black)
         viewHolder.tankText.setTextColor(viewHolder.color)
         viewHolder.totalText.setTextColor(viewHolder.color)

         viewHolder.separator2.setBackgroundColor(viewHolder.color)
         // The clock, time and distance views are styled only in the itinerary modes; the safe
         // calls skip any of them that the holder lacks.
         if (mode == GasStationAdapterMode.ITINERARY_SWIPE || mode == GasStationAdapterMode.ITINERARY_LIST) {
            viewHolder.clockImage?.setImageResource(if (level != FuelPrice.Level.NOT_DEFINED) R.drawable.popup_clock else R.drawable.popup_clock_black)
            viewHolder.timeText?.setTextColor(viewHolder.color)
            viewHolder.distanceText?.setTextColor(viewHolder.color)
            viewHolder.separator3?.setBackgroundColor(viewHolder.color)
         }
         viewHolder.costImage.setImageResource(if (level != FuelPrice.Level.NOT_DEFINED) R.drawable.popup_distance else R.drawable.popup_distance_black)
         viewHolder.costText.setTextColor(viewHolder.color)
         viewHolder.extraText.setTextColor(viewHolder.color)

         // The horizontal separator, if present, is shown only for rows without a price level.
         viewHolder.horizontalSeparator?.let {
            it.setBackgroundColor(viewHolder.color)
            it.visibility = if (level == FuelPrice.Level.NOT_DEFINED) View.VISIBLE else View.GONE
         }
         
         viewHolder.tankText.text = Utilities.litersText(ApplicationSettings.vehicle.tankLiters)
         // Itinerary rows show time and distance in their own views and fill extraText from the
         // station; the other modes use extraText for the distance.
         if (mode == GasStationAdapterMode.ITINERARY_SWIPE || mode == GasStationAdapterMode.ITINERARY_LIST) {
            viewHolder.timeText?.text = Utilities.durationText(pushPin.time)
            viewHolder.distanceText?.text = Utilities.distanceText(pushPin.distance)
            viewHolder.extraText.text = Utilities.extraText(pushPin)
         } else {
            viewHolder.extraText.text = Utilities.distanceText(pushPin.distance)
         }

         viewHolder.freewayImage.visibility = if (pushPin.isFreeway) View.VISIBLE else View.GONE

         viewHolder.brandImage.setImageResource(CoreHelper.getDrawableIdentifier("button_${pushPin.brand.toResourceName()}"))
         viewHolder.nameText.text = pushPin.name

         // isClosed is a nullable Boolean, so only an explicit true counts as closed and null is
         // treated as open. A closed station shows the closed label and hides all four facility
         // icons.
         var isClosed = pushPin.isClosed
         if (isClosed == true) {
            viewHolder.closedText.visibility = View.VISIBLE
            viewHolder.paymentTerminalImage.visibility = View.GONE
            viewHolder.cashRegisterImage.visibility = View.GONE
            viewHolder.lpgImage.visibility = View.GONE
            viewHolder.e85Image.visibility = View.GONE
         } else {
            viewHolder.closedText.visibility = View.GONE
            // For an open station, each facility icon is shown when that facility is closed.
            isClosed = pushPin.isClosed(OpeningHoursType.PAYMENT_TERMINAL.key)
            viewHolder.paymentTerminalImage.visibility = if (isClosed == true) View.VISIBLE else View.GONE
            isClosed = pushPin.isClosed(OpeningHoursType.CASH_REGISTER.key)
            viewHolder.cashRegisterImage.visibility = if (isClosed == true) View.VISIBLE else View.GONE

            // Only the LPG or E85 closure that matches the vehicle's fuel type is checked; for
            // other fuel types these two icons are not changed here.
            when (ApplicationSettings.vehicle.fuelType) {
               FuelType.LPG -> {
                  isClosed = pushPin.isClosed(OpeningHoursType.LPG.key)
                  viewHolder.lpgImage.visibility = if (isClosed == true) View.VISIBLE else View.GONE
               }
               FuelType.E85 -> {
                  isClosed = pushPin.isClosed(OpeningHoursType.E85.key)
                  viewHolder.e85Image.visibility = if (isClosed == true) View.VISIBLE else View.GONE
               }
               else -> { }
            }
         }

         val noteItem = Utilities.getNoteItem(pushPin)
         if (noteItem != null) {
            // Relies on pushPin.note being non-null whenever getNoteItem returns an item. The
            // note's type supplies the icon, and a true tag switches the title to the alert
            // colour.
            viewHolder.reportImage.setImageResource(pushPin.note!!.type.toResourceId())
            viewHolder.reportText.text = noteItem.title
            viewHolder.reportText.setTextColor(CoreHelper.getColor(if (noteItem.tag == true) R.color.alert_text_color else R.color.text_color))
            viewHolder.reportImage.visibility = View.VISIBLE
            viewHolder.reportText.visibility = View.VISIBLE
         } else {
            viewHolder.reportImage.visibility = View.GONE
            viewHolder.reportText.visibility = View.GONE
         }
      } else if (viewHolder is AdViewHolder) {
         // The ad frame is emptied on every bind so that a recycled holder does not keep a
         // previous banner.
         viewHolder.adFrameLayout.removeAllViews()
         if (item is AdManager.BannerModel) {
            val model: AdManager.BannerModel = item
            model.loadView()
            model.view?.let {
               // A view can have only one parent, so the banner view is first removed from the
               // FrameLayout that held it on an earlier bind, then added here centred horizontally
               // at the bottom.
               val parent = it.parent
               (parent as? FrameLayout)?.removeAllViews()

               val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
               params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
               viewHolder.adFrameLayout.addView(it, params)
            }
         }
      }
   }

   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      if (viewType == TYPE_ITEM) {
         // Any orientation other than portrait uses the landscape layouts; each when covers all
         // four adapter modes.
         val viewCreatorId = if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            when (mode) {
               GasStationAdapterMode.SWIPE -> R.layout.swipe_item_portrait_view
               GasStationAdapterMode.ITINERARY_SWIPE -> R.layout.swipe_itinerary_portrait_view
               GasStationAdapterMode.LIST -> R.layout.list_item_portrait_view
               GasStationAdapterMode.ITINERARY_LIST -> R.layout.list_itinerary_portrait_view
            }
         } else {  // Configuration.ORIENTATION_LANDSCAPE
            when (mode) {
               GasStationAdapterMode.SWIPE -> R.layout.swipe_item_landscape_view
               GasStationAdapterMode.ITINERARY_SWIPE -> R.layout.swipe_itinerary_landscape_view
               GasStationAdapterMode.LIST -> R.layout.list_item_landscape_view
               GasStationAdapterMode.ITINERARY_LIST -> R.layout.list_itinerary_landscape_view
            }
         }

         val view = inflater.inflate(viewCreatorId, parent, false)
         val holder = GasStationViewHolder(view)
         // Only the list modes get click handling; swipe-mode rows are inflated without listeners.
         if (mode == GasStationAdapterMode.LIST || mode == GasStationAdapterMode.ITINERARY_LIST) {
            holder.itemView.setOnClickListener {
               // The position is read at click time because the holder is reused for other rows.
               // getOrNull returns null for NO_POSITION (-1), and the type check ignores ad
               // entries.
               val position = holder.bindingAdapterPosition
               val pushPin = items.getOrNull(position)
               if (pushPin is StationPushPin) {
                  (context as MapActivity).analytics.logEvent(Analytics.Event.PUSH_PIN_LIST, pushPin.brandId)
                  callback?.invoke(pushPin)
               }
            }

            // The listener goes on the navigate button's parent, so a tap on that area navigates
            // to the station's location and is logged as a list navigation.
            holder.itemView.findViewById<ImageButton>(R.id.navigate_button).parent.let {
               val parent = it as ViewGroup
               parent.setOnClickListener {
                  val position = holder.bindingAdapterPosition
                  val pushPin = items.getOrNull(position)
                  if (pushPin is StationPushPin) {
                     (context as MapActivity).analytics.logEvent(Analytics.Event.NAVIGATE_LIST, pushPin.brandId)
                     CoreHelper.navigate(context, pushPin.location, false)
                  }
               }
            }
         }
         return holder
      } else if (viewType == TYPE_AD) {
         val view = inflater.inflate(R.layout.ad_item_portrait_view, parent, false)
         return AdViewHolder(view)
      }
      return AdViewHolder(parent)
   }

   /**
    * Cancels and drops the refresh timer and empties both position sets, so no pending refresh or
    * change notification reaches the rows until a banner callback starts tracking again.
    */
   fun cleanUp() {
      refreshTimer?.cancel()
      refreshTimer?.purge()
      refreshTimer = null
      changedPositions.clear()
      loadingAdPositions.clear()
   }

   fun update() {
      // Iterates over a copy and clears afterwards, so each recorded change is notified once per
      // call.
      for (index in changedPositions.toIntArray()) {
         notifyItemChanged(index)
      }
      changedPositions.clear()
   }

   /**
    * Read on every access, so it follows the current configuration; it requires a non-null
    * context.
    */
   private val orientation: Int
      get() = context!!.resources.configuration.orientation

   fun getCallback(): ((StationPushPin) -> Unit)? {
      return callback
   }

   fun getPushPins(): List<StationPushPin> {
      return pushPins
   }

   override fun getItemCount(): Int {
      return items.size
   }

   fun getItems(): List<Any> {
      return items
   }

   /**
    * Returns the stations unchanged unless the mode is LIST, the screen is portrait and ads are
    * active.
    */
   private fun insertAds(pushPins: List<StationPushPin>): List<Any> {
      if (mode != GasStationAdapterMode.LIST) return pushPins
      if (orientation != Configuration.ORIENTATION_PORTRAIT) return pushPins

      if (!AdManager.instance.isActive) return pushPins

      val list = mutableListOf<Any>()
      val size = pushPins.size
      // Taller screens get ads less often: at least 3040 pixels high puts one after every 5
      // stations, at least 2160 after every 4, and anything shorter after every 3.
      val step = if (CoreHelper.displayMetrics.heightPixels >= 3040) 5 else if (CoreHelper.displayMetrics.heightPixels >= 2160) 4 else 3
      for (index in 0 until size) {
         list.add(pushPins[index])
         // With a step of 4 and 10 stations, stations take indices 0 to 3, an ad goes to 4,
         // stations take 5 to 8, an ad goes to 9 and the last two stations take 10 and 11, for 12
         // entries.
         if ((index + 1) % step == 0) {
            // list.size is read before the ad is added, so it equals the ad's own index. On true
            // the callback tracks the position and starts the timer, ignoring a position already
            // loading; on false it records the position for update().
            list.add(AdManager.BannerModel(list.size) { adIndex, value ->
               if (value) {
                  if (!loadingAdPositions.contains(adIndex)) {
                     loadingAdPositions.add(adIndex)
                     scheduleAdRefresh()
                  }
               } else {
                  changedPositions.add(adIndex)
               }
            })
         }
      }
      // A list shorter than one step gets no ad from the loop, so one is added after its last
      // station. An empty list gets none, and a longer list whose size is not a multiple of the
      // step gets no ad after the remainder.
      if (size in 1..(step - 1)) {
         list.add(AdManager.BannerModel(list.size) { adIndex, value ->
            if (value) {
               if (!loadingAdPositions.contains(adIndex)) {
                  loadingAdPositions.add(adIndex)
                  scheduleAdRefresh()
               }
            } else {
               changedPositions.add(adIndex)
            }
         })
      }
      return list
   }

   /**
    * Starts the shared timer when a banner is loading and no timer is running; the else path stops
    * the timer when nothing is loading.
    */
   private fun scheduleAdRefresh() {
      if (loadingAdPositions.isNotEmpty()) {
         if (refreshTimer == null) {
            refreshTimer = Timer()
            // The first tick comes after one second and the next ones every second, until the set
            // empties.
            refreshTimer!!.schedule(object : TimerTask() {
               override fun run() {
                  // The timer runs on a background thread, so the set and the timer field are
                  // only handled on the main looper.
                  Handler(context!!.mainLooper).post {
                     // A copy is iterated because positions are removed from the set inside the
                     // loop. The cast relies on each tracked position pointing at a BannerModel in
                     // items.
                     for (position in loadingAdPositions.toIntArray()) {
                        val model = items[position] as AdManager.BannerModel
                        // A pending banner gets a BannerRefreshTask, which removes the position
                        // only once a view exists and no reload is wanted; otherwise the position
                        // stays and is retried on the next tick.
                        if (model.isPending) {
                           // View loading and notifications are posted to the main looper.
                           Handler(context.mainLooper).post(BannerRefreshTask(model, this@GasStationRecyclerAdapter, position))
                        } else {
                           loadingAdPositions.remove(position)
                        }
                     }

                     // Once no banner is loading, the timer is cancelled from inside its own task
                     // and the field is reset, so the next true callback creates a new timer.
                     if (loadingAdPositions.size == 0) {
                        refreshTimer?.cancel()
                        refreshTimer?.purge()
                        refreshTimer = null
                     }
                  }
               }
            }, 1000, 1000)
         }
      } else {
         refreshTimer?.cancel()
         refreshTimer?.purge()
         refreshTimer = null
      }
   }
}
