// Stands in for the UnionPay plugin's result parser: reads respCode, respDesc and merchantOrderId
// from a result XML, and merchantOrderAmt (in fen) from an order XML; null when it is not XML.
package com.unionpay.upomp.bypay;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

public class UnionPayXmlResultPaser {
    public static class UnionPayResult {
        public String respCode, respDesc, merchantOrderId, merchantOrderAmt;
    }

    public static UnionPayResult parse(String xml) {
        UnionPayResult r = new UnionPayResult();
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(xml));
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e != XmlPullParser.START_TAG)
                    continue;
                String name = p.getName();
                if ("respCode".equals(name))
                    r.respCode = p.nextText();
                else if ("respDesc".equals(name))
                    r.respDesc = p.nextText();
                else if ("merchantOrderId".equals(name))
                    r.merchantOrderId = p.nextText();
                else if ("merchantOrderAmt".equals(name))
                    r.merchantOrderAmt = p.nextText();
            }
        } catch (Exception e) {
            return null;
        }
        return r;
    }
}
