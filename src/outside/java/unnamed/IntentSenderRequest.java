/*
 * Parcelable bundle of an IntentSender, an Intent and two ints, written to a Parcel in this order:
 * sender, intent, requestCode, flagValues. Reading goes through CREATOR, built by
 * CreatorFactory(9), which must read the fields in the same order.
 */
package unnamed;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

public final class IntentSenderRequest implements Parcelable {
	
	public static final Parcelable.Creator<IntentSenderRequest> CREATOR;
	
	public final IntentSender intentSender;
	
	public final Intent intent;
	
	public final int requestCode;
	
	public final int flagValues;
	
	static {
		CREATOR = new CreatorFactory(9);
	}
	
	public IntentSenderRequest(final IntentSender intentSender, final Intent intent, final int requestCode, final int flagValues) {
		// Only the sender is checked. The intent may be null, and writeParcelable then writes a
		// null marker for it.
		AppUtils.checkParameterNotNull(intentSender, "intentSender");
		this.intentSender = intentSender;
		this.intent = intent;
		this.requestCode = requestCode;
		this.flagValues = flagValues;
	}
	
	@Override
	public final int describeContents() {
		// 0 means the contents hold no file descriptors.
		return 0;
	}
	
	@Override
	public final void writeToParcel(final Parcel parcel, final int flags) {
		AppUtils.checkParameterNotNull(parcel, "dest");
		parcel.writeParcelable(this.intentSender, flags);
		parcel.writeParcelable(this.intent, flags);
		parcel.writeInt(this.requestCode);
		parcel.writeInt(this.flagValues);
	}
	
}
