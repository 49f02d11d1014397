/*
 * Turns the asynchronous cell info request of Android Q and later into a blocking call. The
 * callback stores the list on a FutureTask subclass and runs it, which completes the future that
 * the calling thread waits on.
 */
package com.raltatia;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class CellInfoFuture extends FutureTask {
   public List<CellInfo> cellInfoList = null;

   public CellInfoFuture() {
      // The wrapped callable's result is ignored: the list travels in cellInfoList, and running
      // the task only marks it done so get() returns.
      super(new Callable() {
         @Override
         public final Object call() {
            return null;
         }
      });
   }

   @SuppressLint({"MissingPermission"})
   public static List<CellInfo> getCellInfos(TelephonyManager manager) {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         try {
            final CellInfoFuture future = new CellInfoFuture();
            // This executor runs the callback directly on the thread that calls execute, with no
            // hand-off.
            manager.requestCellInfoUpdate(new Executor() {
               @Override
               public final void execute(Runnable runnable) {
                  runnable.run();
               }
            }, new TelephonyManager.CellInfoCallback() {
               @Override
               public final void onCellInfo(List<CellInfo> cellInfo) {
                  future.cellInfoList = cellInfo;
                  future.run();
               }
            });
            // Waits at most one second and returns null on timeout; below Android Q no request is
            // made and null is returned.
            future.get(1L, TimeUnit.SECONDS);
            return future.cellInfoList;
         } catch (TimeoutException e) {
            Logger2.log(LogLevel.WARNING.low, "TUFutureCellInfo", (new StringBuilder()).append("TimeoutEx thrown in get cell: ").append(e.getMessage()).toString(), e);
            return null;
         } catch (Exception e) {
            CatchLog.logWithMessage(e, new StringBuilder("Ex thrown in get cell infos #2: "), LogLevel.ERROR.low, "TUFutureCellInfo", e);
            return null;
         }
      }

      return null;
   }
}
