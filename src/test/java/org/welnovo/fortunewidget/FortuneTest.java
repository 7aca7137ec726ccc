/*
 * Robolectric tests for the Fortune widget. Placing a widget through the shadow AppWidgetManager
 * queues a start of Fortune.UpdateService, which the tests then run by hand. Each test then reads
 * the widget's TextView and checks that it holds one whole fortune parsed from res/raw/fortunes.
 * The shadow below sends provider-wide updates to every widget id of that provider, which lets
 * shown() observe them.
 */
package org.welnovo.fortunewidget;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.TextView;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FortuneTest.LauncherAppWidgetManager.class)
public class FortuneTest {

	/** The launcher's part of updateAppWidget(ComponentName, RemoteViews), which Robolectric's shadow lacks. */
	@Implements(AppWidgetManager.class)
	public static class LauncherAppWidgetManager extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Forwarding to the id-array overload stores the views under each placed id; without
			// it getViewFor would not see updates sent by component.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	/** The fortunes of res/raw/fortunes, each joined by spaces as getFortune returns it. */
	private List<String> fortunes() throws IOException {
		String file = new String(app.getResources().openRawResource(R.raw.fortunes).readAllBytes(), UTF_8);
		// For example, "a\nb\n%\nc\n" becomes "a\nb\n%c\n", then "a b %c ", and splits into "a b "
		// and "c ".
		return List.of(file.replace("\n%\n", "\n%").replace('\n', ' ').split("%"));
	}

	private Intent runNextUpdateService() {
		// Each call takes the oldest queued start; with none queued, getComponent throws.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(Fortune.UpdateService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(Fortune.UpdateService.class, started).create().startCommand(0, 1);
		return started;
	}

	private String shown(int widgetId) {
		return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.widget_textview)).getText().toString();
	}

	@Test
	public void placedWidgetsAllShowOneShortFortune() throws IOException {
		int first = widgets.createWidget(Fortune.class, R.layout.main);
		int second = widgets.createWidget(Fortune.class, R.layout.main);
		// Each placed widget queued one start. The first is run and dropped, and the second's
		// intent is kept for the reruns.
		runNextUpdateService();
		Intent started = runNextUpdateService();
		for (int run = 0; run < 40; run++) {
			Robolectric.buildService(Fortune.UpdateService.class, started).create().startCommand(0, 1);
			assertTrue(fortunes().contains(shown(first)));
			assertTrue(shown(first).length() <= 117);
			// Equal texts show that one run updates every placed widget together.
			assertEquals(shown(first), shown(second));
		}
		// A sticky restart after the process was killed delivers a null intent.
		Robolectric.buildService(Fortune.UpdateService.class).create().get().onStartCommand(null, 0, 2);
		assertTrue(fortunes().contains(shown(first)));
	}

	@Test
	public void tappingTheTextDrawsAgain() throws IOException {
		int id = widgets.createWidget(Fortune.class, R.layout.main);
		runNextUpdateService();
		// The click fires the text's pending intent, which queues the next service start.
		widgets.getViewFor(id).findViewById(R.id.widget_textview).performClick();
		runNextUpdateService();
		assertTrue(fortunes().contains(shown(id)));
	}

	@Test
	public void getFortuneReturnsWholeFortunesOfTheFile() throws IOException {
		Set<String> drawn = new HashSet<>();
		// Many draws make it likely every fortune appears; set equality rules out partial or extra
		// texts.
		for (int draw = 0; draw < 200; draw++) {
			drawn.add(Fortune.getFortune(app));
		}
		assertEquals(new HashSet<>(fortunes()), drawn);
	}
}
