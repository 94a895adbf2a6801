/*
 * Gives scripts two phone actions, dialing a number and sending a text message, both through the
 * application context held by GlobalContext. sendSms takes one of two paths. When the debug flag
 * and a stored preference are both set, it posts a message onto the MsgSubject bus. Otherwise it
 * sends a real SMS and registers a receiver for its sent and delivered reports.
 */
package com.alipay.android.app.ui.quickpay.lua.scriptable;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.SmsManager;

import com.alipay.android.app.SmsSendReceiver;
import com.alipay.android.app.base.message.MsgSubject;
import com.alipay.android.app.base.message.MspMessage;
import com.alipay.android.app.pay.GlobalConstant;
import com.alipay.android.app.sys.GlobalContext;
import com.alipay.android.app.util.LogUtils;

import java.net.URLEncoder;

public class PhoneScriptable
  implements IPhoneScriptable
{
  private static final String SMS_URL_FORMAT = "http://service.example/test/sms.htm?mobile=%s&message=%s";

  @Override
  public void call(String phoneNumber)
  {
    // ACTION_CALL places the call directly instead of opening the dialer; the number is appended
    // to the tel: scheme without escaping.
    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
    // NO_HISTORY keeps the call activity out of the back stack once the user leaves it.
    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    GlobalContext.getInstance().getContext().startActivity(intent);
  }

  @Override
  public void sendSms(String phoneNumber, String message)
  {
    Context context = GlobalContext.getInstance().getContext();
    SharedPreferences settings = context.getSharedPreferences("demo_global_settings", Context.MODE_PRIVATE);
    // Defaults to false, so the real SMS path is taken unless this preference was set explicitly.
    boolean autoSendFakeSms = settings.getBoolean("is_auto_send_fake_sms", false);
    try
    {
      if ((GlobalConstant.DEBUG) && (autoSendFakeSms))
      {
        // The stored number, or the fixed fallback when none is stored, and the URL-encoded
        // message fill the two %s slots of SMS_URL_FORMAT in that order.
        String fakeSmsUrl = String.format(SMS_URL_FORMAT, new Object[] { settings.getString("sim_imsi_number", "18000000000"), URLEncoder.encode(message, "UTF-8") });
        MspMessage mspMessage = new MspMessage();
        mspMessage.type = 12;
        mspMessage.what = 1026;
        // The built URL goes in the third slot and the first two are empty strings; the return
        // below skips the real send.
        mspMessage.obj = new Object[] { "", "", fakeSmsUrl };
        MsgSubject.getInstance().distributeMessage(mspMessage);
        return;
      }
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.alipay.receiver.sms.sent");
      filter.addAction("com.alipay.receiver.sms.successed");
      // A new SmsSendReceiver is registered on every call and listens for both actions used by the
      // two intents below.
      context.registerReceiver(new SmsSendReceiver(), filter);
      SmsManager smsManager = SmsManager.getDefault();
      Intent sentIntent = new Intent();
      sentIntent.setAction("com.alipay.receiver.sms.sent");
      // time_start records when sending began, so the receiver gets a start time with each report.
      sentIntent.putExtra("time_start", System.currentTimeMillis());
      PendingIntent sentPendingIntent = PendingIntent.getBroadcast(context, 0, sentIntent, 0);
      Intent deliveredIntent = new Intent();
      deliveredIntent.setAction("com.alipay.receiver.sms.successed");
      deliveredIntent.putExtra("time_start", System.currentTimeMillis());
      PendingIntent deliveredPendingIntent = PendingIntent.getBroadcast(context, 0, deliveredIntent, 0);
      try
      {
        // Looked up by reflection; if the method is absent or the call fails, the exception is
        // only logged and sending continues on the default subscription.
        smsManager.getClass().getMethod("setPreferredSmsSubscription", new Class[] { Integer.TYPE }).invoke(smsManager, new Object[] { Integer.valueOf(GlobalContext.getInstance().getSmsSubscriptionId()) });
      }
      catch (Exception e)
      {
        LogUtils.printExceptionStackTrace(e);
      }
      // Any exception from setup or sending is logged rather than thrown, so the caller gets no
      // failure signal.
      smsManager.sendTextMessage(phoneNumber, null, message, sentPendingIntent, deliveredPendingIntent);
    }
    catch (Exception e)
    {
      LogUtils.printExceptionStackTrace(e);
    }
  }
}
