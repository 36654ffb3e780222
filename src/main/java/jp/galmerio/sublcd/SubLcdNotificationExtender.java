/*
 * Collects display settings for a sub display in an Info object through chained setters. As a
 * Notification.Extender, it writes them into the builder's extras under the sublcd.EXTENSIONS key.
 * Info.from reads that bundle back from a posted Notification, so putToBundle and the Bundle
 * constructor must use matching key strings and defaults. The boolean options share one bit field,
 * mFlags, which setFlag changes.
 */
package jp.galmerio.sublcd;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

public class SubLcdNotificationExtender implements Notification.Extender {
	private final static int FLAGS_CANCEL_BY_SIDEKEY = 0x1;
	private final static int FLAGS_BLINK_TEXT = 0x2;
	private final static int FLAGS_BLINK_TITLE = 0x4;

	private final Info mInfo;
	private Context mContext = null;

	public SubLcdNotificationExtender(Context context){
		mInfo = new Info();
		mContext = context;
	}

	/**
	 * 通知を識別するためのカテゴリを設定します。
	 */
	public SubLcdNotificationExtender setCategory(int category){
		mInfo.mCategory = category;
		return this;
	}
	/**
	 * Sets the sign as flags, only when it has bits above the low 16 bits.
	 */
	public SubLcdNotificationExtender setInfoSign(int sign){
		// A sign is merged only if it has a bit set in the upper 16, and then all of its bits are
		// OR-ed in, low ones included. For example, 0x10002 adds 0x10002 and so also sets the
		// blink-text bit, while 0x0002 changes nothing.
		if ((sign & 0xFFFF0000) != 0) {
			setFlag(sign, true);
		}
		return this;
	}
	/**
	 * サイドキーで通知をキャンセル可能にするフラグを設定します。
	 */
	public SubLcdNotificationExtender setCancelBySideKey(boolean cancelBySideKey){
		setFlag(FLAGS_CANCEL_BY_SIDEKEY,cancelBySideKey);
		return this;
	}
	/**
	 * 通知に使用するSubLCDレイアウトを設定します。
	 */
	public SubLcdNotificationExtender setLayout(int layout){
		mInfo.mLayout = layout;
		return this;
	}
	/**
	 * テキストの点滅フラグを設定します。
	 */
	public SubLcdNotificationExtender setBlinkText(boolean blinkText){
		setFlag(FLAGS_BLINK_TEXT,blinkText);
		return this;
	}
	/**
	 * タイトルの点滅フラグを設定します。
	 * @param blinkTitle Whether to blink the title
	 */
	public SubLcdNotificationExtender setBlinkTitle(boolean blinkTitle){
		setFlag(FLAGS_BLINK_TITLE,blinkTitle);
		return this;
	}
	/**
	 * 通知に表示させたい文字列を設定します。
	 * @param text 表示したい文字列
	 */
	public SubLcdNotificationExtender setText(CharSequence text) {
		mInfo.mText = text;
		return this;
	}
	/**
	 * 通知に表示させたい名前または電話番号を設定します。
	 * @param person 表示したい名前または電話番号
	 */
	public SubLcdNotificationExtender setDisplayPerson(CharSequence person) {
		mInfo.mPerson = person;
		return this;
	}
	/**
	 * アイコンを設定します。
	 */
	public SubLcdNotificationExtender setIcon(int icon) {
		mInfo.mIcon = icon;
		return this;
	}
	/**
	 * titleの文字列を設定します。
	 */
	public SubLcdNotificationExtender setTitle(CharSequence title) {
		mInfo.mTitle = title;
		return this;
	}
	/**
	 * priority指定をします。
	 */
	public SubLcdNotificationExtender setPriority(int priority) {
		mInfo.mPriority = priority;
		return this;
	}
	/**
	 * duration指定
	 */
	public SubLcdNotificationExtender setDuration(int duration) {
		mInfo.mDuration = duration;
		return this;
	}

	private void setFlag(int mask, boolean value) {
		// Setting ORs the mask in and clearing ANDs with its complement, leaving other bits alone;
		// for example, flags 0x6 with mask 0x2 cleared becomes 0x4.
		if (value) {
			mInfo.mFlags |= mask;
		} else {
			mInfo.mFlags &= ~mask;
		}
	}

	@Override
	public Notification.Builder extend (Notification.Builder builder){
		// A fresh bundle is written on each call, so extending the same builder again replaces the
		// earlier settings rather than merging with them.
		Bundle bundle = new Bundle();
		mInfo.putToBundle(bundle);
		builder.getExtras().putBundle("sublcd.EXTENSIONS", bundle);
		return builder;
	}

	public Notification build(){
		return null;
	}

	@Override
	public SubLcdNotificationExtender clone(){
		// The text fields are shared by reference, while the RemoteViews is cloned so that changes
		// to one extender's view do not reach the other's; the context is passed through
		// unchanged.
		SubLcdNotificationExtender ret = new SubLcdNotificationExtender(mContext);
		ret.mInfo.mCategory = mInfo.mCategory;
		ret.mInfo.mLayout = mInfo.mLayout;
		ret.mInfo.mIcon = mInfo.mIcon;
		ret.mInfo.mTitle = mInfo.mTitle;
		ret.mInfo.mText = mInfo.mText;
		ret.mInfo.mPerson = mInfo.mPerson;
		ret.mInfo.mPriority = mInfo.mPriority;
		ret.mInfo.mDuration = mInfo.mDuration;
		ret.mInfo.mFlags = mInfo.mFlags;
		if (null != mInfo.mSubLcdView) {
			ret.mInfo.mSubLcdView = mInfo.mSubLcdView.clone();
		}
		return ret;
	}

	/**
	 * Holds the values in public fields; its constructors are private, so instances come only from
	 * an extender or from Info.from.
	 */
	public static class Info {
		public int mCategory;
		public int mLayout;
		public int mIcon;
		public CharSequence mTitle;
		public CharSequence mText;
		public CharSequence mPerson;
		public int mPriority;
		public int mDuration;
		public RemoteViews mSubLcdView;
		public int mFlags;

		public static Info from(Notification notification) {
			Bundle bundle = notification.extras.getBundle("sublcd.EXTENSIONS");
			// Returns null when the notification carries no sub display bundle, so callers must
			// check before reading any field.
			return (bundle != null)? new Info(bundle) :null;
		}

		private Info(){
			// 直接利用禁止
		}

		private Info(Bundle bundle){
			// Each missing key falls back to 0 or null, the same values putToBundle skips, so a
			// round trip restores every field.
			mCategory = bundle.getInt("sublcd.category", 0);
			mLayout = bundle.getInt("sublcd.layout", 0);
			mIcon = bundle.getInt("sublcd.icon", 0);
			mTitle = bundle.getCharSequence("sublcd.title", null);
			mText = bundle.getCharSequence("sublcd.text", null);
			mPerson = bundle.getCharSequence("sublcd.person", null);
			mPriority = bundle.getInt("sublcd.driority", 0);
			mDuration = bundle.getInt("sublcd.duration", 0);
			mFlags = bundle.getInt("sublcd.flags", 0);
			mSubLcdView = bundle.getParcelable("sublcd.view");
		}

		private void putToBundle(Bundle bundle){
			// Category is always written; every other field is written only when it is non-zero or
			// non-null, and the reader's defaults fill the gaps.
			bundle.putInt("sublcd.category",mCategory);
			if (0 != mLayout) {
				bundle.putInt("sublcd.layout",mLayout);
			}
			if (0 != mIcon) {
				bundle.putInt("sublcd.icon",mIcon);
			}
			if (null != mTitle) {
				bundle.putCharSequence("sublcd.title",mTitle);
			}
			if (null != mText) {
				bundle.putCharSequence("sublcd.text",mText);
			}
			if (null != mPerson) {
				bundle.putCharSequence("sublcd.person",mPerson);
			}
			if (0 != mPriority) {
				bundle.putInt("sublcd.driority",mPriority);
			}
			if (0 != mDuration) {
				bundle.putInt("sublcd.duration",mDuration);
			}
			if (0 != mFlags) {
				bundle.putInt("sublcd.flags",mFlags);
			}
			if (null != mSubLcdView) {
				bundle.putParcelable("sublcd.view",mSubLcdView);
			}
		}
	}

}
