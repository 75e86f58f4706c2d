// Stand-in for the MyCard payment SDK's MyCardSDK: shows no screen and answers unpaid unless a test says otherwise.
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

import tw.com.mycard.paymentsdk.baseLib.Config;

public class MyCardSDK {
    private static final int REQUEST_CODE = 9999;
    private static final int UNPAID = 0;
    private static final int PAID = 1;
    private static final int CANCELLED = 2;

    private static int nextAnswer = UNPAID;
    private static String nextTradeSeq = "";

    private final Activity activity;

    public MyCardSDK(Activity activity) {
        this.activity = activity;
    }

    /** Test hook: the next StartPayActivityForResult call answers paid with this trade number. */
    public static synchronized void answerPaid(String facTradeSeq) {
        nextAnswer = PAID;
        nextTradeSeq = facTradeSeq;
    }

    /** Test hook: the next StartPayActivityForResult call answers cancelled. */
    public static synchronized void answerCancelled() {
        nextAnswer = CANCELLED;
        nextTradeSeq = "";
    }

    public void StartPayActivityForResult(boolean sandBoxMode, String authCode, String a, String b) {
        int answer;
        String tradeSeq;
        synchronized (MyCardSDK.class) {
            answer = nextAnswer;
            tradeSeq = nextTradeSeq;
            nextAnswer = UNPAID;
            nextTradeSeq = "";
        }
        final int resultCode;
        final Intent data;
        try {
            if (answer == PAID) {
                resultCode = Activity.RESULT_OK;
                data = resultIntent("3", tradeSeq, "paid");
            } else if (answer == CANCELLED) {
                resultCode = Activity.RESULT_CANCELED;
                data = null;
            } else {
                resultCode = Activity.RESULT_OK;
                data = resultIntent("0", "", "unpaid: no payment was made for auth code " + authCode);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Unlike the MyCard SDK, which starts its own payment activity and gets its result back
        // through Android, this stub opens no activity and calls the given activity's
        // onActivityResult itself, by reflection on the main looper, with request code 9999.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(activity, REQUEST_CODE, resultCode, data);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private static Intent resultIntent(String payResult, String facTradeSeq, String msg) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("returnCode", "1");
        json.put("payResult", payResult);
        json.put("facTradeSeq", facTradeSeq);
        json.put("returnMsg", msg);
        return new Intent().putExtra(Config.PaySDK_Result, json.toString());
    }
}
