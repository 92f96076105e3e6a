package zalrara.tmtn.co;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class SummaryWidgetProviderTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    private View addWidget() {
        return widgets.getViewFor(widgets.createWidget(SummaryWidgetProvider.class, R.layout.summary_widget_layout));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStoredTotalsAndOpensTheApp() {
        context.getSharedPreferences("HomeWidgetPreferences", 0).edit().putString("widget_title", "My shop")
                .putString("total_lh", "120").putString("total_alh", "45").putString("balance", "75")
                .putString("balance_label", "due").commit();
        View widget = addWidget();
        assertEquals("My shop", text(widget, R.id.widget_title_view));
        assertEquals("120", text(widget, R.id.total_cat_1));
        assertEquals("45", text(widget, R.id.total_cat_2));
        assertEquals("75 due", text(widget, R.id.total_cat_3));

        widget.findViewById(R.id.widget_root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsTheDefaultsWhenNothingIsStored() {
        View widget = addWidget();
        assertEquals("إحصائيات دكاني", text(widget, R.id.widget_title_view));
        assertEquals("0", text(widget, R.id.total_cat_1));
        assertEquals("0 ", text(widget, R.id.total_cat_3));
    }
}
