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
  public void call(String paramString)
  {
    Intent localIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + paramString));
    localIntent.setFlags(1073741824);
    GlobalContext.getInstance().getContext().startActivity(localIntent);
  }

  @Override
  public void sendSms(String paramString1, String paramString2)
  {
    Context localContext = GlobalContext.getInstance().getContext();
    SharedPreferences localSharedPreferences = localContext.getSharedPreferences("demo_global_settings", 0);
    boolean bool = localSharedPreferences.getBoolean("is_auto_send_fake_sms", false);
    try
    {
      if ((GlobalConstant.DEBUG) && (bool))
      {
        String str = String.format("http://service.example/test/sms.htm?mobile=%s&message=%s", new Object[] { localSharedPreferences.getString("sim_imsi_number", "18000000000"), URLEncoder.encode(paramString2, "UTF-8") });
        MspMessage localMspMessage = new MspMessage();
        localMspMessage.type = 12;
        localMspMessage.what = 1026;
        localMspMessage.obj = new Object[] { "", "", str };
        MsgSubject.getInstance().distributeMessage(localMspMessage);
        return;
      }
      IntentFilter localIntentFilter = new IntentFilter();
      localIntentFilter.addAction("com.alipay.receiver.sms.sent");
      localIntentFilter.addAction("com.alipay.receiver.sms.successed");
      localContext.registerReceiver(new SmsSendReceiver(), localIntentFilter);
      SmsManager localSmsManager = SmsManager.getDefault();
      Intent localIntent1 = new Intent();
      localIntent1.setAction("com.alipay.receiver.sms.sent");
      localIntent1.putExtra("time_start", System.currentTimeMillis());
      PendingIntent localPendingIntent1 = PendingIntent.getBroadcast(localContext, 0, localIntent1, 0);
      Intent localIntent2 = new Intent();
      localIntent2.setAction("com.alipay.receiver.sms.successed");
      localIntent2.putExtra("time_start", System.currentTimeMillis());
      PendingIntent localPendingIntent2 = PendingIntent.getBroadcast(localContext, 0, localIntent2, 0);
      try
      {
        localSmsManager.getClass().getMethod("setPreferredSmsSubscription", new Class[] { Integer.TYPE }).invoke(localSmsManager, new Object[] { Integer.valueOf(GlobalContext.getInstance().getSmsSubscriptionId()) });
      }
      catch (Exception localException2)
      {
        LogUtils.printExceptionStackTrace(localException2);
      }
      localSmsManager.sendTextMessage(paramString1, null, paramString2, localPendingIntent1, localPendingIntent2);
    }
    catch (Exception localException1)
    {
      LogUtils.printExceptionStackTrace(localException1);
    }
  }
}
