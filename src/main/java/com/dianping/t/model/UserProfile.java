/*
 * Holds the signed-in user's account fields and fills them in one of two ways. decode reads an
 * archive stream of members keyed by 16-bit hashes, in any order. CREATOR and writeToParcel copy
 * the same fields through a Parcel for passing between components. The getters only read, so a
 * profile does not change after it is built. The parcel write order in writeToParcel and the read
 * order in createFromParcel must stay identical: id, feedFlag, the lock flag as an int, then the
 * seven strings.
 */
package com.dianping.t.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dianping.archive.ArchiveException;
import com.dianping.archive.Decoding;
import com.dianping.archive.DecodingFactory;
import com.dianping.archive.Unarchiver;

/**
 * The signed-in user (class "UserProfile"). feedFlag holds one bit per bound share account.
 */
public class UserProfile implements Parcelable, Decoding {

	public static final DecodingFactory<UserProfile> DECODER = new DecodingFactory<UserProfile>() {

		@Override
		public UserProfile[] createArray(int size) {
			return new UserProfile[size];
		}

		@Override
		public UserProfile createInstance(int protocolCode) {
			// Builds an empty profile only for protocol code 11716 and returns null for any other
			// code, so the archive layer does not make this type from other objects.
			return protocolCode == 11716 ? new UserProfile() : null;
		}
	};

	public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {

		@Override
		public UserProfile createFromParcel(Parcel in) {
			UserProfile p = new UserProfile();
			p.id = in.readInt();
			p.feedFlag = in.readInt();
			// The flag travels as an int: 1 gives true, and any other value gives false.
			p.isLocked = in.readInt() == 1;
			p.token = in.readString();
			p.nickName = in.readString();
			p.phone = in.readString();
			p.phoneMasked = in.readString();
			p.email = in.readString();
			p.avatar = in.readString();
			p.balance = in.readString();
			return p;
		}

		@Override
		public UserProfile[] newArray(int size) {
			return new UserProfile[size];
		}
	};

	private int id;
	private int feedFlag;
	private boolean isLocked;
	/**
	 * Each string stays null unless decode or createFromParcel sets it; Parcel.writeString and
	 * readString carry null through.
	 */
	private String token, nickName, phone, phoneMasked, email, avatar, balance;

	public int id() {
		return id;
	}

	public int feedFlag() {
		return feedFlag;
	}

	public boolean isLocked() {
		return isLocked;
	}

	public String token() {
		return token;
	}

	public String nickName() {
		return nickName;
	}

	public String phone() {
		return phone;
	}

	public String phoneMasked() {
		return phoneMasked;
	}

	public String email() {
		return email;
	}

	public String avatar() {
		return avatar;
	}

	public String balance() {
		return balance;
	}

	@Override
	public void decode(Unarchiver decoder) throws ArchiveException {
		// Reads member hashes until one is zero or negative, which ends this object. A member that
		// appears twice leaves the value read last.
		for (int member; (member = decoder.readMemberHash16()) > 0;) {
			switch (member) {
			case 36310: // UserID
				id = decoder.readInt();
				break;
			case 17961: // FeedFlag
				feedFlag = decoder.readInt();
				break;
			case 25193: // IsLocked
				isLocked = decoder.readBoolean();
				break;
			case 52490: // Token
				token = decoder.readString();
				break;
			case 34988: // NickName
				nickName = decoder.readString();
				break;
			case 18902: // Phone
				phone = decoder.readString();
				break;
			case 38651: // PhoneMasked
				phoneMasked = decoder.readString();
				break;
			case 22659: // Email
				email = decoder.readString();
				break;
			case 55534: // Avatar
				avatar = decoder.readString();
				break;
			case 18877: // Balance
				balance = decoder.readString();
				break;
			default:
				// A hash not listed above has its value read and dropped, so the stream stays
				// aligned on the next member hash.
				decoder.skipAnyObject();
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Must match the read order in createFromParcel field for field; reordering either side
		// shifts every later field.
		out.writeInt(id);
		out.writeInt(feedFlag);
		// Written as 1 or 0 because createFromParcel compares the int with 1.
		out.writeInt(isLocked ? 1 : 0);
		out.writeString(token);
		out.writeString(nickName);
		out.writeString(phone);
		out.writeString(phoneMasked);
		out.writeString(email);
		out.writeString(avatar);
		out.writeString(balance);
	}
}
