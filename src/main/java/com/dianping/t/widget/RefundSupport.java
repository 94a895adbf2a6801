/*
 * Shows up to three refund labels, each an icon beside a text, chosen from the bits of a refund
 * type. setType hides the whole view for LOTTERY deals or a zero refund type. Otherwise it blanks
 * all three slots and fills them from the front according to the deal Type. Type.mapIntToValue
 * converts an integer deal type into the enum: 2, 3 and 4 map to DELIVERY, LOTTERY and PREPAID,
 * and anything else maps to COMMON.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.t.R;

public class RefundSupport extends LinearLayout {
	
	private ImageView icon1;
	private TextView text1;
	private ImageView icon2;
	private TextView text2;
	private ImageView icon3;
	private TextView text3;

	public RefundSupport(Context context) {
		this(context, null);
	}

	public RefundSupport(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflate(context, R.layout.refund_support_layout, this);
		icon1 = (ImageView) findViewById(R.id.icon1);
		text1 = (TextView) findViewById(R.id.refund_support_day);
		icon2 = (ImageView) findViewById(R.id.icon2);
		text2 = (TextView) findViewById(R.id.refund_support_expired);
		icon3 = (ImageView) findViewById(R.id.icon3);
		text3 = (TextView) findViewById(R.id.refund_no_reserve);
	}

	public void setType(Type type, int refundType){
		if(type == Type.LOTTERY || refundType == 0) {
			setVisibility(View.GONE);
		}else{
			// Slots are made INVISIBLE rather than GONE, so the row keeps its layout space while
			// they are empty.
			icon1.setVisibility(View.INVISIBLE);
			text1.setVisibility(View.INVISIBLE);
			icon2.setVisibility(View.INVISIBLE);
			text2.setVisibility(View.INVISIBLE);
			icon3.setVisibility(View.INVISIBLE);
			text3.setVisibility(View.INVISIBLE);

			// DELIVERY and PREPAID each test a single bit (0x40 and 2) and use only the first
			// slot.
			if(type == Type.DELIVERY){
				if((refundType & 0x40) != 0){
					icon1.setVisibility(View.VISIBLE);
					text1.setVisibility(View.VISIBLE);
					text1.setText("\u652f\u6301\u4e03\u5929\u9000\u6362");
				}
			}else if(type == Type.PREPAID){
				if((refundType & 2) != 0){
					icon1.setVisibility(View.VISIBLE);
					text1.setVisibility(View.VISIBLE);
					text1.setText("\u672a\u6d88\u8d39\u53ef\u968f\u65f6\u9000");
				}
			}else{
				// For other types, ivIcon and tvText point at the next free slot and advance after
				// each set bit, so the labels stay packed to the front. Example: refundType 0x21
				// skips bit 2, puts the 0x20 label in slot 1, moves to slot 2 and puts the bit-1
				// label there; 0x23 fills all three slots.
				ImageView ivIcon = icon1;
				TextView tvText = text1;
				if((refundType & 2) != 0){
					ivIcon.setVisibility(View.VISIBLE);
					tvText.setVisibility(View.VISIBLE);
					tvText.setText("\u652f\u6301\u968f\u65f6\u9000");
					ivIcon = icon2;
					tvText = text2;
				}
				if((refundType & 0x20) != 0){
					ivIcon.setVisibility(View.VISIBLE);
					tvText.setVisibility(View.VISIBLE);
					tvText.setText("\u8fc7\u671f\u81ea\u52a8\u9000");
					// The next slot depends on whether the bit-2 label already took slot 1.
					if(ivIcon == icon2) {
						ivIcon = icon3;
						tvText = text3;
					}else{
						ivIcon = icon2;
						tvText = text2;
					}
				}
				if((refundType & 1) != 0){
					ivIcon.setVisibility(View.VISIBLE);
					tvText.setVisibility(View.VISIBLE);
					tvText.setText("\u514d\u9884\u7ea6");
				}
			}

			setVisibility(View.VISIBLE);
		}
	}

	public enum Type{

		COMMON,
		PREPAID,
		LOTTERY,
		DELIVERY;

		public static Type mapIntToValue(int dealType) {
			Type type;
			switch (dealType) {
				case 2 :
					type = DELIVERY;
					break;
				case 3 :
					type = LOTTERY;
					break;
				case 4 :
					type = PREPAID;
					break;
				default :
					type = COMMON;
			}

			return type;
		}
	}
}
