package top.shoppinglist.shared;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import top.shoppinglist.shared.model.ShoppingList;
import top.shoppinglist.shared.widget.ShoppingListsAppWidgetProvider;

/**
 * Assorted collection of methods.
 */
public class AppUtils {

  /**
   * Returns the style res id for the given index. The default is {@link R.style#AppTheme}.
   *
   * @param index the index of the style
   * @return the style res id
   */
  public static int getThemeForIndex(int index) {
    // Index order matches getColorIndex: index 0 is green, 1 is blue, through 9 deep purple. Any
    // other index falls back to AppTheme.
    switch (index) {
      case 0: return R.style.AppTheme;
      case 1: return R.style.BlueList;
      case 2: return R.style.OrangeList;
      case 3: return R.style.RedList;
      case 4: return R.style.LimeList;
      case 5: return R.style.TealList;
      case 6: return R.style.LightBlueList;
      case 7: return R.style.YellowList;
      case 8: return R.style.BlueGreyList;
      case 9: return R.style.DeepPurpleList;
      default: return R.style.AppTheme;
    }
  }

  /**
   * Returns the color index for the given color from {@link R.color}.
   *
   * @param color the color
   * @param context the context
   * @return the index of the color
   */
  public static int getColorIndex(int color, Context context) {
    // Compares against each 400-shade colour in the same order as getThemeForIndex. A colour that
    // matches none also yields 0, the same as green.
    if (ContextCompat.getColor(context, R.color.green_400)
      == color) return 0;
    if (ContextCompat.getColor(context, R.color.blue_400)
      == color) return 1;
    if (ContextCompat.getColor(context, R.color.orange_400)
      == color) return 2;
    if (ContextCompat.getColor(context, R.color.red_400)
      == color) return 3;
    if (ContextCompat.getColor(context, R.color.lime_400)
      == color) return 4;
    if (ContextCompat.getColor(context, R.color.teal_400)
      == color) return 5;
    if (ContextCompat.getColor(context, R.color.light_blue_400)
      == color) return 6;
    if (ContextCompat.getColor(context, R.color.yellow_400)
      == color) return 7;
    if (ContextCompat.getColor(context, R.color.blue_grey_400)
      == color) return 8;
    if (ContextCompat.getColor(context, R.color.deep_purple_400)
      == color) return 9;

    return 0;
  }

  /**
   * Returns the primary color resource id for a given theme resource.
   *
   * @param context the context
   * @param theme the theme in xml
   */
  public static int getPrimaryColorResId (Context context, int theme) {
    TypedArray a = context.getTheme().obtainStyledAttributes(theme,
      new int[] { R.attr.colorPrimary });
    // Yields the resource id, not the resolved colour; the result is 0 if the theme does not
    // define colorPrimary.
    int colorPrimary = a.getResourceId(0, 0);
    a.recycle();

    return colorPrimary;
  }

  /**
   * Reformats the raw timestamp into something readable, e.g. 15.05.16, 15:04
   */
  public static String formatDate(long timestamp) {
    // For example, a timestamp for 15 May 2016 at 15:04 gives "15.05.16, 15:04". The pattern uses
    // "kk", the 24-hour hour field.
    return (String) DateFormat.format("dd.MM.yy, kk:mm", new Date(timestamp));
  }

  /**
   * Reads the full content of a file in the assets folder.
   *
   * @param context the context
   * @param filename the filename
   * @return the content of the file as a string
   */
  public static String readAssetText(Context context, String filename) {
    // Returns null on any IOException, after printing the stack trace.
    String result;
    try {
      InputStream is = context.getAssets().open(filename);
      int size = is.available();
      byte[] buffer = new byte[size];
      is.read(buffer);
      is.close();
      result = new String(buffer, "UTF-8");
    } catch (IOException e) {
      e.printStackTrace();
      result = null;
    }

    return result;
  }

  /**
   * Trims and capitalizes, e.g. "  milk " gives "Milk"; a blank string gives "".
   */
  public static String capitalize(String str) {
    String trimmed = str.trim();
    if (trimmed.isEmpty()) return trimmed;
    return Character.toUpperCase(trimmed.charAt(0)) + trimmed.substring(1);
  }

  /**
   * Lists are returned in keyOrder. Keys with no matching list are skipped, and each key appears
   * once in the result. The input map is copied, so it is not modified.
   */
  public static List<ShoppingList> sortByKeyOrder(Map<String, ShoppingList> listsById,
                                                 ArrayList<String> keyOrder) {
    Map<String, ShoppingList> remainingLists = new HashMap<>(listsById);
    List<ShoppingList> orderedList = new ArrayList<>();

    for (String key : keyOrder) {
      ShoppingList list = remainingLists.get(key);
      if (list != null) {
        orderedList.add(list);
        remainingLists.remove(key);
      }
    }

    if (!remainingLists.isEmpty()) {
      // lists missing from the key order are put at the front of the list
      // Each leftover list is inserted at index 0. Leftovers therefore come before the ordered
      // lists, in reverse of the HashMap iteration order.
      for (ShoppingList remainingList : remainingLists.values()) {
        orderedList.add(0, remainingList);
      }
    }

    return orderedList;
  }

  public static void setStatusBarColor(Activity activity, int color) {
    // setStatusBarColor exists only from Lollipop; older versions keep their status bar colour.
    // The translucent flag is cleared and the bar-background flag added so the colour is actually
    // drawn.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = activity.getWindow();
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(color);
    }
  }

  public static boolean isInstalledFromStore(Context context) {
    PackageManager packageManager = context.getPackageManager();
    String packName = context.getString(R.string.pack);
    String packs = context.getString(R.string.packs);
    try {
      // Throws NameNotFoundException when the package is not installed, and that counts as false.
      packageManager.getPackageInfo(packName, 1);
      return packageManager.getInstallerPackageName(packName) != null &&
        packageManager.getInstallerPackageName(packName).equals(packs);
    } catch (PackageManager.NameNotFoundException ignored) {
      return false;
    }
  }

  /**
   * The colour key a new user starts with: the first spectrum colour.
   */
  public static int getDefaultColorKey(Context context) {
    return 0;
  }

  public static int lastDigit(long timestamp) {
    // Java's % keeps the sign: 1234 gives 4, while -17 gives -7.
    return (int) (timestamp % 10);
  }

  public static int getPrimaryDarkColor(Context context, int theme) {
    TypedArray a = context.getTheme().obtainStyledAttributes(theme,
      new int[] { R.attr.colorPrimaryDark });
    // Returns the resolved colour, or 0 if the theme does not define colorPrimaryDark.
    int colorPrimaryDark = a.getColor(0, 0);
    a.recycle();

    return colorPrimaryDark;
  }

  /**
   * Formats the index as a zero-padded number with three digits.
   */
  public static String formatIndex(int index) {
    // For example, 7 gives "007". Values with more digits are not cut: 1234 stays "1234".
    return String.format(Locale.getDefault(), "%03d", index);
  }

  /**
   * Creates a key from a string. <br/>
   * Removes all spaces and lower-cases the String.
   *
   * @param toConvert the String to convert
   * @return the converted String
   */
  public static String toKey(String toConvert) {
    // Only space characters are removed; tabs and other whitespace stay. For example, "My List"
    // gives "mylist". Lower-casing uses the default locale.
    return toConvert.replaceAll(" ", "").toLowerCase();
  }

  /**
   * Asks the widget provider to refresh every placed instance. The ids array is empty when no
   * widget is on the home screen.
   */
  public static void sendWidgetUpdate(Context context) {
    ComponentName componentName = new ComponentName(context, ShoppingListsAppWidgetProvider.class);
    int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);

    Intent intent = new Intent(context, ShoppingListsAppWidgetProvider.class);
    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

    context.sendBroadcast(intent);
  }

  public static ColorStateList getAccentColors(Context context, int theme) {
    TypedArray a = context.getTheme().obtainStyledAttributes(theme,
      new int[] { R.attr.colorAccent });
    ColorStateList colorAccent = a.getColorStateList(0);
    a.recycle();

    return colorAccent;
  }

  public static void sendShowListBroadcast(Context context) {
    Intent intent = new Intent(context, ShoppingListsAppWidgetProvider.class);
    intent.setAction("top.shoppinglist.shared.action.SHOW_LIST_ACTION");
    context.sendBroadcast(intent);
  }

  public static boolean isNetworkConnected(Context context) {
    ConnectivityManager cm =
      (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    // Reports false when there is no active network at all.
    return activeNetwork != null && activeNetwork.isConnected();
  }
}
