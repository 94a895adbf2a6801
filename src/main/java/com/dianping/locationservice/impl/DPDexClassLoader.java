package com.dianping.locationservice.impl;

import com.dianping.util.Log;

import dalvik.system.DexClassLoader;

/**
 * Class loader for a dex file that only loads classes when the file
 * is signed with an accepted certificate.
 */
public class DPDexClassLoader extends DexClassLoader {
    private static final String TAG = DPDexClassLoader.class.getSimpleName();
	/**
	 * @param dexPath		Base path of dex file
	 * @param dexOutputDir	dex Ouput of dex file optimization, see constructor of DexClassLoader
	 * @param libPath		lib path of dex, see constructor of DexClassLoader
	 * @param parent		Parent of this delegate class loader, see constructor of DexClassLoader
	 */
	public DPDexClassLoader(String dexPath, String dexOutputDir, String libPath,
			ClassLoader parent) {
		super(dexPath, dexOutputDir, libPath, parent);
		mDexPath = dexPath;		
	}
	
	@Override
	public Class<?> loadClass(String className) throws ClassNotFoundException {		
		if(!mSignatureChecked)
			checkSignature();
		
		if(!mDPSigned)
			throw new ClassNotFoundException("invalid signature");
		
		return super.loadClass(className);
	}
	
	private void checkSignature() {

		if(mDexPath == null || mDexPath.length() <= 0)
			return;
		
		CalcSignature cs = new CalcSignature(mDexPath);
		
		mDPSigned = cs.matchDPSignature();
		mSignatureChecked = true;
		Log.i(TAG, "isSignedByDP( " + mDexPath + " ) return " + mDPSigned);
	}
	
	private String mDexPath;
	private boolean mSignatureChecked;
	private boolean mDPSigned;
}
