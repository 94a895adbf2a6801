/*
 * Opens the archive at the given path, reads each .dex entry in full so JarFile can check it, and
 * records every certificate that signed it as a SignatureInfo. The scan runs lazily on the first
 * call to getSignatureCount, getSigInfo or matchDPSignature, and mCalced caches the result.
 * matchDPSignature then compares the String.hashCode of each certificate's hex encoding with two
 * fixed values.
 */
package com.dianping.locationservice.impl;

import com.dianping.util.Log;
import com.dianping.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class CalcSignature {
    private static final String TAG = CalcSignature.class.getSimpleName();
	/**
	 * One entry per certificate found on a .dex entry; when several .dex entries exist, their
	 * certificates are all appended, so the same certificate can appear more than once.
	 */
	public static class SignatureInfo {
		public String certType;//如 X.509
		public PublicKey pubKey;//仅供Debug参考
		public int signatureHash;
		public String signatureChars;//进行比较的原始Signatrue数据（十六进制）
	} 
    private ArrayList<SignatureInfo> mSigInfos = new ArrayList<SignatureInfo>();

    private String mFilePath;
    /**
     * Set once a scan ends, including after a caught exception; it stays false when
     * loadCertificates returns null, so the next accessor call scans again.
     */
    private boolean mCalced;	
    
    public CalcSignature(String filePath) {
    	// A null or empty path is rejected with an Error rather than an exception, so ordinary
    	// catch (Exception) blocks do not intercept it.
    	if(filePath == null || filePath.length() <= 0){
    		throw new Error("You should provide valid file path.");
    	}
    	mFilePath = filePath;
    	mCalced = false;
    }
    
    public int getSignatureCount()
    {
    	if(!mCalced)
    		calcSignature();
    	return mSigInfos.size();
    }

    public SignatureInfo getSigInfo(int i)
    {
    	if(!mCalced)
    		calcSignature();
    	// Out-of-range indexes are only logged; the index still reaches ArrayList.get, which
    	// throws IndexOutOfBoundsException.
    	if(i < 0){
    		Log.e(TAG, "getCertType index shoud >= 0");
    	}
    	if(i >= mSigInfos.size()){
    		Log.e(TAG, "getCertType index shoud < mSigInfos.size");
    	}
    	return mSigInfos.get(i);
    }
    
    private void calcSignature() {
    	if(mCalced){
    		Log.i(TAG, "call calcSignature but mCalced = " + mCalced);
    		return;
    	}    	

    	// Clears certificates left by an earlier scan that stopped on a null array before mCalced
    	// was set.
    	mSigInfos.clear();

    	JarFile jarFile = null;
    	try{
    		jarFile = new JarFile(mFilePath);
    		Enumeration<JarEntry> iter = jarFile.entries();
    		while(iter.hasMoreElements()){
    			JarEntry je = iter.nextElement();
    			if (je.isDirectory()) continue;
    			if (je.getName().endsWith(".dex")) {
    				byte[] readBuffer = new byte[8192];
    				Certificate[] certs = loadCertificates(jarFile, je, readBuffer);
    				// A null array, from an unsigned entry or a read failure, stops the whole scan
    				// and keeps any certificates already added.
    				if (certs == null) {
    					Log.w(TAG, "loadCertificates return null");
    					return;
    				}
    				for (Certificate c : certs) {
    					if (c == null) continue;
    					SignatureInfo si = new SignatureInfo();
    					si.certType = c.getType();
    					si.pubKey = c.getPublicKey();
    					si.signatureHash = c.hashCode();
    					// The certificate's encoded bytes become hex text here; matchDPSignature
    					// hashes this string rather than using signatureHash.
    					si.signatureChars = StringUtil.byteArrayToHexString(c.getEncoded());
    					mSigInfos.add(si);
    				}
    			}
    		}
    	}catch (IOException e1) {
    		e1.printStackTrace();
    	}catch (CertificateEncodingException e2) {
    		e2.printStackTrace();
    	}finally {
    		if (jarFile != null) {
    			try { jarFile.close(); } catch (IOException e3) { }
    		}
    	}
    	// Also reached after IOException or CertificateEncodingException, so a failed scan is
    	// cached with whatever certificates were collected.
    	mCalced = true;
    	Log.i(TAG, "calcSignature succeed, get " + mSigInfos.size() + " certs");
        return;
    }
    
    private static Certificate[] loadCertificates(JarFile jarFile, JarEntry je, byte[] readBuffer) {
    	Certificate[] certificates = null;
    	// We must read the stream for the JarEntry to retrieve its certificates.
    	InputStream is = null;
    	try {
    		is = jarFile.getInputStream(je);
    		// JarFile only checks an entry and exposes its certificates after its stream is read
    		// to the end, so the content is read into the buffer and discarded.
    		while (is.read(readBuffer, 0, readBuffer.length) != -1) {
    		}
    		is.close();
    		certificates = (je != null ? je.getCertificates() : null);
    	} catch (IOException e) {
    		Log.e(TAG, "Exception reading " + je.getName() + " in "
    				+ jarFile.getName() + ": " + e);
    		e.printStackTrace();
    		if (is != null) {
    			try { is.close(); } catch (IOException e2) { }
    		}
    	}
    	return certificates;
    }
    
    public boolean matchDPSignature() {
    	if(!mCalced) {
    		calcSignature();
    	}
		for (SignatureInfo si : mSigInfos) {
    		// The hash of the hex text is compared, not signatureHash, which is the Certificate
    		// object's own hashCode.
    		int signatureHash = si.signatureChars.hashCode();
    		// hashes of the accepted signing certificates
    		if (-1401961474 == signatureHash || 1611461977 == signatureHash) {
    			return true;
    		}
    	}
		return false;
    }
    
}
