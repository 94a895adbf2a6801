/*
 * Reads the phone's current cell information through the telephony service. A listener registered
 * at construction keeps the latest signal strength in asu. getGsmCells combines the serving GSM
 * cell with neighbouring cells under one country and network code, and getCdmaCell reads the CDMA
 * base station through reflection. Exceptions inside these lookups are caught and produce an empty
 * or partial list, or null. isGsm is fixed at construction, while isGsm() and isCdma() query the
 * phone type on each call.
 */
package com.dianping.locationservice.impl10;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public class CellInfoManager {

	public final boolean isGsm;

	private Context context;
	private TelephonyManager tel;
	/**
	 * Holds the last signal reading pushed by the listener; it stays 0 until the first callback
	 * and is attached to the serving GSM cell.
	 */
	private int asu;

	public CellInfoManager(Context c) {
		context=c;

		tel = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			// listener is already non-null here because field initializers run before the
			// constructor body.
			tel.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH |
					PhoneStateListener.LISTEN_CELL_LOCATION);
		} catch (Exception ignore) {
		}

		isGsm=isGsm();
	}

	private final PhoneStateListener	listener	= new PhoneStateListener() {
		@Override
		public void onCellLocationChanged(CellLocation location) {

		}

		@Override
		public void onSignalStrengthChanged(int asu) {
			CellInfoManager.this.asu =asu;
		}
	};

	public boolean isGsm() {
		return tel.getPhoneType()==TelephonyManager.PHONE_TYPE_GSM;
	}

	public boolean isCdma() {
		return tel.getPhoneType()==TelephonyManager.PHONE_TYPE_CDMA;
	}

	@SuppressWarnings("deprecation")
	private String imsi(){
		String s;
		try{
			@SuppressWarnings("rawtypes")
			Class c=this.context.getClassLoader().loadClass("com.dianping.env.DPEnv");
			Method method=c.getDeclaredMethod("agent");
			Object agent=method.invoke(null);
			method=agent.getClass().getMethod("imsi");
			s=(String)method.invoke(agent);
		}catch(Exception e){
			try{
				@SuppressWarnings("rawtypes")
				Class c=this.context.getClassLoader().loadClass("com.dianping.m.net.Agent");
				Object agent=c.newInstance();
				Method method=agent.getClass().getMethod("imsi");
				s=(String)method.invoke(agent);
			}catch(Exception e2){
				try{
					s=this.tel.getSubscriberId();
				}catch(Exception e3){
					s="";
				}
			}
		}
		return s;
	}

	@SuppressWarnings("deprecation")
	public GsmCellInfoList getGsmCells() {
		if (!isGsm()) {
			return new GsmCellInfoList();
		}

		final GsmCellInfoList cil = new GsmCellInfoList();
		int mcc = 0;
		int mnc = 0;

		final CellLocation cell = tel.getCellLocation();

		if (cell instanceof GsmCellLocation) {
			try {
				final GsmCellLocation gcell = (GsmCellLocation) cell;

				final int id=gcell.getCid();
				{

					final String imsi=imsi();
					// An IMSI starting with 460 or 461 supplies the codes directly, so 46001...
					// gives mcc 460 and mnc 1. Otherwise a 5- or 6-character operator string is
					// split after three digits, so 310260 gives 310 and 260.
					if(imsi!=null&&imsi.length()>=5&&(imsi.startsWith("460")||imsi.startsWith("461"))){
						mcc = Integer.parseInt(imsi.substring(0, 3));
						mnc = Integer.parseInt(imsi.substring(3, 5));
					}else{
						String operator = tel.getNetworkOperator();
						if (operator == null || operator.length() != 5 && operator.length() != 6) {
							operator = tel.getSimOperator();
						}
						if (operator.length() == 5 || operator.length() == 6) {
							mcc = Integer.parseInt(operator.substring(0, 3));
							mnc = Integer.parseInt(operator.substring(3, operator.length()));
						}
					}

					// Cell ids of zero or below, and 65535, are not added.
					if (id > 0 && id!=65535) {
						cil.add(new GsmCellInfo(mcc, mnc, gcell.getLac(), id, asu));
					}
				}
			} catch (Exception ignore) {
			}
		}
		// Without country and network codes the whole list is discarded, including any serving
		// cell already added.
		if (mcc == 0 && mnc == 0) {
			return new GsmCellInfoList();
		}

		try {
			List<NeighboringCellInfo> cells = tel.getNeighboringCellInfo();
			if (cells == null) {
				cells = Collections.emptyList();
			}

			Method methodLac;
			try {
				// getLac is looked up reflectively; where it is missing or the call fails,
				// neighbours get area code 0.
				methodLac = NeighboringCellInfo.class.getMethod("getLac");
			} catch (Exception e) {
				methodLac = null;
			}
			for (NeighboringCellInfo ncell : cells) {
				final int id=ncell.getCid();
				int la = 0;
				if (methodLac != null) {
					try {
						la = ((Integer) methodLac.invoke(ncell)).intValue();
					} catch (Exception ignore) {
					}
				}
				if (id > 0 && id!=65535) {
					cil.add(new GsmCellInfo(mcc, mnc, la, id, ncell.getRssi()));
				}
			}
		} catch (Exception ignore) {
		}

		return cil;
	}

	public CdmaCellInfo getCdmaCell() {
		if (!isCdma()) {
			return null;
		}

		final CellLocation cell = tel.getCellLocation();
		int mcc = 0;
		int mnc = 0;
		try {
			String operator = tel.getNetworkOperator();
			if (operator == null || operator.length() != 5 && operator.length() != 6) {
				operator = tel.getSimOperator();
			}
			if (operator.length() == 5 || operator.length() == 6) {
				mcc = Integer.parseInt(operator.substring(0, 3));
				mnc = Integer.parseInt(operator.substring(3, operator.length()));
			}

			// The base-station id, system id, network id and coordinates are read reflectively;
			// any missing method, cast failure or null location ends in null.
			final Method mBid = cell.getClass().getMethod("getBaseStationId");
			final Method mSid = cell.getClass().getMethod("getSystemId");
			final Method mNid = cell.getClass().getMethod("getNetworkId");
			final int bid = ((Integer) mBid.invoke(cell)).intValue();
			final int sid = ((Integer) mSid.invoke(cell)).intValue();
			final int nid= ((Integer) mNid.invoke(cell)).intValue();
			final Method methodBaseLatitude = cell.getClass().getMethod("getBaseStationLatitude");
			final Method methodBaseLongitude = cell.getClass().getMethod("getBaseStationLongitude");
			final int lat = ((Integer) methodBaseLatitude.invoke(cell)).intValue();
			final int lng = ((Integer) methodBaseLongitude.invoke(cell)).intValue();
			return new CdmaCellInfo(mcc, mnc, sid, nid,bid, lat,lng);
		} catch (Exception e) {
			return null;
		}
	}

	public static int dBm(final int rssi) {
		// Maps asu 0..31 to dBm as 2*asu-113, so 10 gives -93; any other value gives 0.
		return rssi>=0 && rssi<=31 ? rssi * 2 - 113 : 0;
	}
}
