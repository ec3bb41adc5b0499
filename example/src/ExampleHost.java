// The example host: plays the uni-app runtime's part and the phone's, under Robolectric, for a
// script of JS calls (-Dscript=, a JSON file), and prints each event, callback value and activity.
// Steps: {"call": "Plugin.method", "args": [...]}, {"wait": ms}, {"launch": "class", "extras": {}},
// {"media": {"durationMs": n, "width": w, "height": h}}.

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs as a Robolectric test so that real Android classes (activities, looper, media player
 * shadows) are available without a device, and JUnit's single test method is the whole host run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Registered plugins keyed by their registry name, holding either a module or a component
     * instance; a script call finds its target here by the text before the dot.
     */
    private final Map<String, Object> plugins = new LinkedHashMap<>();
    /**
     * Every media player shadow created so far, kept so that a later media step can resize players
     * that already exist.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Activities this host has launched and not yet seen finishing; afterStep drops each one once
     * it reports its result.
     */
    private final List<Activity> activities = new ArrayList<>();
    /**
     * Video size handed to every player shadow; both stay 0 until a media step sets them.
     */
    private int width;
    private int height;
    /**
     * Bare activity standing in for the host page; activities the plugins start are read back from
     * its shadow.
     */
    private Activity page;

    @Test
    public void run() throws Exception {
        // The create listener is installed before any plugin is built, so every player is recorded
        // and sized with the current width and height.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(shadow);
            setSize(shadow);
        });
        page = Robolectric.buildActivity(Activity.class).setup().get();
        // Each event the plugins fire through this instance is printed as its type followed by its
        // parameters in JSON.
        UniSDKInstance instance = new UniSDKInstance(page,
                (type, params) -> System.out.println("event " + type + " " + JSON.toJSONString(params)));
        JSONObject registry;
        // The registry is read from the app's assets: a nativePlugins array of groups, each with a
        // plugins array of entries giving type, name and class.
        try (InputStream in = page.getAssets().open("dcloud_uniplugins.json")) {
            registry = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (Object group : registry.getJSONArray("nativePlugins")) {
            for (Object item : ((JSONObject) group).getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) item;
                Class<?> type = Class.forName(plugin.getString("class"));
                System.out.println("registered " + plugin.getString("type") + " " + plugin.getString("name") + " " + type.getName());
                // Only the type "module" is built with the no-argument constructor; any other type
                // is treated as a component and needs the three-argument constructor.
                if ("module".equals(plugin.getString("type"))) {
                    UniDestroyableModule module = (UniDestroyableModule) type.getConstructor().newInstance();
                    // Modules receive the instance by field assignment rather than through a
                    // constructor, so this must happen before any script call reaches the module.
                    module.mUniSDKInstance = instance;
                    plugins.put(plugin.getString("name"), module);
                } else {
                    UniComponent<?> component = (UniComponent<?>) type
                            .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                            .newInstance(instance, new AbsVContainer(), new AbsComponentData());
                    // The component's view is created at registration, so script calls can assume
                    // it exists.
                    component.createView();
                    plugins.put(plugin.getString("name"), component);
                }
                // Settling after each registration reports any looper work or started activity a
                // constructor caused before the script begins.
                afterStep();
            }
        }
        // The script path comes from the script system property and the file is read as UTF-8.
        String script = new String(Files.readAllBytes(Paths.get(System.getProperty("script"))), StandardCharsets.UTF_8);
        // Each step is followed by afterStep, so its posted work, started activities and finishes
        // are printed before the next step runs.
        for (Object step : JSON.parseArray(script)) {
            step((JSONObject) step);
            afterStep();
        }
    }

    private void step(JSONObject step) throws Exception {
        if (step.containsKey("call")) {
            // "Plugin.method" splits into the registry name at index 0 and the method name at
            // index 1.
            String[] name = step.getString("call").split("\\.");
            Object plugin = plugins.get(name[0]);
            JSONArray args = step.containsKey("args") ? step.getJSONArray("args") : new JSONArray();
            // getMethods includes inherited public methods; the first one with the right name and
            // the UniJSMethod annotation is invoked, so overloads are not told apart.
            for (Method method : plugin.getClass().getMethods()) {
                if (method.getName().equals(name[1]) && method.isAnnotationPresent(UniJSMethod.class)) {
                    method.invoke(plugin, arguments(method, args, step.getString("call")));
                    return;
                }
            }
            // Reached only when no annotated public method has that name.
            throw new IllegalArgumentException("no JS method " + step.getString("call"));
        } else if (step.containsKey("wait")) {
            // Each round sleeps 20 ms of real time and advances the looper clock by 100 ms, so
            // {"wait": 250} runs three rounds (waited = 0, 100, 200): 300 ms of looper time and
            // about 60 ms of real time for background threads.
            for (long waited = 0; waited < step.getLongValue("wait"); waited += 100) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        } else if (step.containsKey("launch")) {
            // The class name is resolved in the page's package, and every extra is put as a
            // string.
            Intent intent = new Intent().setClassName(page, step.getString("launch"));
            JSONObject extras = step.getJSONObject("extras");
            // Without extras the key set is empty, so the loop body never reads from a null
            // object.
            for (String key : extras == null ? new JSONObject().keySet() : extras.keySet()) {
                intent.putExtra(key, extras.getString(key));
            }
            launch(intent);
        } else if (step.containsKey("media")) {
            JSONObject media = step.getJSONObject("media");
            int duration = media.getIntValue("durationMs");
            // The provider gives the same duration to every source and applies to players prepared
            // after this step; the new size is pushed to existing players here and to later ones
            // by the create listener.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
            width = media.getIntValue("width");
            height = media.getIntValue("height");
            for (ShadowMediaPlayer shadow : players) {
                setSize(shadow);
            }
        }
    }

    /**
     * Walks the parameter types in order: each UniJSCallback parameter gets a callback that prints
     * the call and its data and consumes no script argument. Every other parameter takes the next
     * script argument, converted by fastjson's TypeUtils. Example: for m(Map, UniJSCallback) and
     * args [{"a":1}], values become [that map, printing callback]. The script must supply one
     * argument per non-callback parameter.
     */
    private Object[] arguments(Method method, JSONArray args, final String call) {
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == UniJSCallback.class) {
                values[i] = (UniJSCallback) data -> System.out.println("callback " + call + " -> " + JSON.toJSONString(data));
            } else {
                values[i] = TypeUtils.cast(args.get(next++), types[i], ParserConfig.getGlobalInstance());
            }
        }
        return values;
    }

    /**
     * The shadow's video size fields are set by reflection so that the plugin reads the scripted
     * width and height from the player.
     */
    private void setSize(ShadowMediaPlayer shadow) {
        ReflectionHelpers.setField(shadow, "videoWidth", width);
        ReflectionHelpers.setField(shadow, "videoHeight", height);
    }

    private void launch(Intent intent) throws Exception {
        // The class named in the intent must be an Activity; asSubclass throws otherwise. setup
        // drives it through create, start and resume before it is printed.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("activity " + type.getName() + " started " + JSON.toJSONString(extras(intent.getExtras()))
                + (activity.isInPictureInPictureMode() ? " in picture-in-picture" : ""));
        activities.add(activity);
    }

    private void afterStep() throws Exception {
        // Posted main-looper tasks run first, so the activity starts and finishes they cause are
        // visible below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Drains every start recorded on the page's shadow, launching each one in turn.
        while ((started = shadowOf(page).getNextStartedActivity()) != null) {
            launch(started);
        }
        // A copy is iterated because finished activities are removed from the list inside the
        // loop.
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity.isFinishing()) {
                // The result intent is null when no data was set; extras() turns that into an
                // empty map.
                Intent data = shadowOf(activity).getResultIntent();
                System.out.println("activity " + activity.getClass().getName() + " finished with result "
                        + shadowOf(activity).getResultCode() + " " + JSON.toJSONString(extras(data == null ? null : data.getExtras())));
                activities.remove(activity);
            }
        }
    }

    /**
     * Copies a bundle into an insertion-ordered map for JSON printing; a null bundle gives an
     * empty map, printed as {}.
     */
    private static Map<String, Object> extras(Bundle bundle) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : bundle == null ? new Bundle().keySet() : bundle.keySet()) {
            map.put(key, bundle.get(key));
        }
        return map;
    }
}
