/*
 * Builder stores resource ids in the arguments Bundle and sets the callback on the new fragment.
 * onCreateDialog reads each id back and skips any that is 0, which getInt also returns for an
 * unset key. The positive button appears only when a text id was set. A click on it, or a cancel,
 * passes the fragment's tag and arguments to the callback. The callback is a plain field that is
 * not kept in the arguments, so it is set only through Builder.create.
 */
package jp.ralrerio.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * リソースIDで組み立てるダイアログ
 * OKでonDialogClicked、キャンセルでonDialogCancelledをコールバックする。
 */
public class MyDialogFragment extends DialogFragment{

	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_ICON = "icon";
	private static final String ARG_POSITIVE_TEXT = "positive_text";

	private DialogFragmentCallback callback;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (args.getInt(ARG_TITLE) != 0){
			builder.setTitle(args.getInt(ARG_TITLE));
		}
		if (args.getInt(ARG_MESSAGE) != 0){
			builder.setMessage(args.getInt(ARG_MESSAGE));
		}
		if (args.getInt(ARG_ICON) != 0){
			builder.setIcon(args.getInt(ARG_ICON));
		}
		if (args.getInt(ARG_POSITIVE_TEXT) != 0){
			builder.setPositiveButton(args.getInt(ARG_POSITIVE_TEXT), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					if (callback != null){
						// which is the positive button constant, and isChecked is always false on
						// this path.
						callback.onDialogClicked(getTag(), getArguments(), which, false);
					}
				}
			});
		}
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog){
		// onCancel covers back and outside touches; the positive button dismisses the dialog
		// without reaching here.
		super.onCancel(dialog);
		if (callback != null){
			callback.onDialogCancelled(getTag(), getArguments());
		}
	}

	/** ダイアログの操作の通知先 */
	public interface DialogFragmentCallback{
		void onDialogClicked(String tag, Bundle args, int which, boolean isChecked);

		void onDialogCancelled(String tag, Bundle args);
	}

	/** ダイアログの組み立て */
	public static class Builder{
		private final Bundle args = new Bundle();
		private DialogFragmentCallback callback;

		public Builder setTitle(int resId){
			args.putInt(ARG_TITLE, resId);
			return this;
		}

		public Builder setMessage(int resId){
			args.putInt(ARG_MESSAGE, resId);
			return this;
		}

		public Builder setIcon(int resId){
			args.putInt(ARG_ICON, resId);
			return this;
		}

		public Builder setPositiveText(int resId){
			args.putInt(ARG_POSITIVE_TEXT, resId);
			return this;
		}

		public Builder setCallback(DialogFragmentCallback callback){
			this.callback = callback;
			return this;
		}

		public MyDialogFragment create(){
			MyDialogFragment fragment = new MyDialogFragment();
			// Resource ids travel in the arguments, so they are available again if the dialog is
			// rebuilt.
			fragment.setArguments(args);
			fragment.callback = callback;
			return fragment;
		}
	}
}
