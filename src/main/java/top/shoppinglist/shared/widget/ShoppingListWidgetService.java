package top.shoppinglist.shared.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * RemoteViewsService is used to populate the views in the widget.
 */
public class ShoppingListWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Every widget gets a factory built on the application context. The intent data only keeps
        // the adapter intents distinct.
        return new ShoppingListRemoteViewsFactory(getApplicationContext());
    }
}
