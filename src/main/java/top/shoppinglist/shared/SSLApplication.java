/*
 * Sets up the process once at startup: leak detection, offline Firebase persistence, OneSignal
 * notifications and the app-wide typeface. None of it runs inside LeakCanary's analyzer process.
 */
package top.shoppinglist.shared;

import android.app.Application;
import android.graphics.Typeface;

import com.google.firebase.database.FirebaseDatabase;
import com.onesignal.OneSignal;
import com.squareup.leakcanary.LeakCanary;

import top.shoppinglist.shared.notifications.NotificationOpenedHandler;

public class SSLApplication extends Application {

  /**
   * Stays null until onCreate loads the font; getAppTypeface falls back to the default normal
   * typeface in that case.
   */
  private static Typeface appTypeface;
  
  public static Typeface getAppTypeface() {
    if (appTypeface == null) {
      appTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);
    }
    return appTypeface;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    if (!LeakCanary.isInAnalyzerProcess(SSLApplication.this)) {
      LeakCanary.install(SSLApplication.this);
      // Firebase allows persistence only before any other use of the database instance, so it is
      // enabled here at startup.
      FirebaseDatabase.getInstance().setPersistenceEnabled(true);

      // Opened notifications go to the handler, and notifications that arrive while the app is in
      // front are still shown as notifications.
      OneSignal.startInit(SSLApplication.this)
        .setNotificationOpenedHandler(new NotificationOpenedHandler(SSLApplication.this))
        .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
        .init();

      // Set up the robotoslab typeface
      appTypeface = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Regular.ttf");
    }
  }

}
