/*
 * Supplies list views to a widget, with each onGetViewFactory call building a new
 * ShoppingListRemoteViewsFactory from the application context.
 */
package top.shoppinglist.shared.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {
    public WidgetService() {
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ShoppingListRemoteViewsFactory(this.getApplicationContext());
    }
}
