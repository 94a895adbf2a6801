/*
 * Serves as the base for one page of search results: paging counters, an end flag, an empty-result
 * message, a query id and an array of items of type T. Subclasses supply listDecodingFactory,
 * which decode uses to build the item array while it fills fields from hashed member keys.
 * nextStartIndex() works out where the next page starts when no explicit value was given. The
 * protected Parcel constructor reads back the six fields written before the list and leaves list
 * null.
 */
package com.dianping.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dianping.archive.ArchiveException;
import com.dianping.archive.Decoding;
import com.dianping.archive.DecodingFactory;
import com.dianping.archive.Unarchiver;

import java.util.Arrays;

/**
 * 搜索结果的基类，通用参数
 */
public abstract class ResultList<T extends Parcelable> implements Parcelable, Decoding {

	// 结果总数 用于分页查询
	protected int recordCount;
	// 本页第一条结果的编号
	protected int startIndex;
	// 下次查询开始索引
	protected int nextStartIndex;
	// 当前请求是否结束
	protected boolean isEnd;
	// 查询结果返回空集的信息
	protected String emptyMsg;
	// 查询id
	protected String queryId;
	// 对象list
	protected T[] list;

	/**
	 * This form leaves nextStartIndex at 0, so nextStartIndex() derives it unless isEnd is true.
	 */
	public ResultList(int recordCount, int startIndex, boolean isEnd, T[] list) {
		this.recordCount = recordCount;
		this.startIndex = startIndex;
		this.isEnd = isEnd;
		this.list = list;
	}

	public ResultList(int recordCount, int startIndex, int nextStartIndex, boolean isEnd, T[] list) {
		this.recordCount = recordCount;
		this.startIndex = startIndex;
		this.nextStartIndex = nextStartIndex;
		this.isEnd = isEnd;
		this.list = list;
	}

	/**
	 * Leaves every field at its default, ready for decode to fill.
	 */
	public ResultList() {
	};

	public int recordCount() {
		return recordCount;
	}

	public int startIndex() {
		return startIndex;
	}

	public int nextStartIndex() {
		// A stored nonzero value, or the end of results, is returned as is. Otherwise the method
		// counts forward from this page: with startIndex 20, ten items and a stored 0, it returns
		// 30. When isEnd is true, a stored 0 is returned unchanged.
		if (nextStartIndex != 0 || isEnd) {
			return nextStartIndex;
		} else {
			return startIndex + (list == null ? 0 : list.length);// 未给出下次索引时按本页条数推算
		}
	}

	public String queryId() {
		return queryId;
	}

	public boolean isEnd() {
		return isEnd;
	}

	public String emptyMsg() {
		return emptyMsg;
	}

	public T[] list() {
		return list;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("result: ");
		sb.append("recordCount = ").append(recordCount);
		sb.append(", queryId = ").append(queryId);
		sb.append(", startIndex = ").append(startIndex);
		// Prints the stored field, not the value derived by nextStartIndex().
		sb.append(", nextStartIndex = ").append(nextStartIndex);
		sb.append(", list = ").append(list == null ? "null" : list.length + " objects");
		if (isEnd) {
			sb.append(", EOF");
		}
		return sb.toString();
	}

	/**
	 * Subclasses return the factory for their item type; decode calls it each time the list member
	 * appears.
	 */
	public abstract DecodingFactory<T> listDecodingFactory();

	@Override
	public void decode(Unarchiver decoder) throws ArchiveException {
		while (true) {
			int member = decoder.readMemberHash16();
			if (member <= 0) {
				break;
			}
			switch (member) {
			case 22275:
				nextStartIndex = decoder.readInt();
				break;
			case 42085:
				emptyMsg = decoder.readString();
				break;
			case 11655:
				queryId = decoder.readString();
				break;
			case 3851:
				isEnd = decoder.readBoolean();
				break;
			case 6013:
				recordCount = decoder.readInt();
				break;
			case 43620:
				startIndex = decoder.readInt();
				break;
			case 9370:
				// The cast is unchecked; the array's element type comes from the subclass's
				// factory.
				list = (T[]) decoder.readArray(listDecodingFactory());
				break;
			default:
				decoder.skipAnyObject();
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(recordCount);
		dest.writeInt(startIndex);
		dest.writeInt(nextStartIndex);
		// The boolean is stored as 1 or 0 because it is read back by comparing with 1.
		dest.writeInt(isEnd ? 1 : 0);
		dest.writeString(emptyMsg);
		dest.writeString(queryId);
		// A null list is written as null. Otherwise the array is wrapped with Arrays.asList, which
		// makes a view of it rather than a copy.
		dest.writeList(list == null ? null : Arrays.asList(list));
	}

	/**
	 * Reads the first six values in the same order writeToParcel wrote them. The list that follows
	 * in the parcel is not read here.
	 */
	protected ResultList(Parcel src) {
		recordCount = src.readInt();
		startIndex = src.readInt();
		nextStartIndex = src.readInt();
		isEnd = src.readInt() == 1;
		emptyMsg = src.readString();
		queryId = src.readString();
	}
}
