// The start: Robolectric plays Android. MainActivity is launched as the launcher does, or with an
// ACTION_VIEW of the file named by -Dopen; then, playing the Dart side, the method call named by
// -Dchannel, -Dmethod and -Dargs (a JSON object) is sent and its answer printed.
package zalrara.tmtn.co;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** What the Dart side gets back for one call. */
    public static class Answer implements MethodChannel.Result {
        public boolean answered, notImplemented;
        public Object value;
        public String errorCode, errorMessage;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }

        @Override
        public String toString() {
            return !answered ? "no answer yet (it comes with the picker's result)" : notImplemented ? "not implemented"
                    : errorCode != null ? "error " + errorCode + ": " + errorMessage : "success: " + value;
        }
    }

    public static MainActivity launch(Uri file) {
        Intent intent = file == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) : new Intent(Intent.ACTION_VIEW, file);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static Answer send(MainActivity activity, String channel, String method, Object arguments) {
        Answer answer = new Answer();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel, new MethodCall(method, arguments), answer);
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    @Test
    public void start() throws JSONException {
        String open = System.getProperty("open");
        MainActivity activity = launch(open == null ? null : Uri.fromFile(new File(open)));
        // The device's speech engine reports that it is ready.
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Object arguments = fromJson(new JSONTokener(System.getProperty("args", "{}")).nextValue());
        System.out.println("answer: " + send(activity, System.getProperty("channel", ""), System.getProperty("method"), arguments));
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
