/*
 * Shows a title-less dialog listing country phone codes; tapping a row writes "+" and the code
 * into the TextView given to setResultTo, stores the same text in the static phoneCode, and
 * closes. The code list is loaded once from PhoneUtils and kept in a static field shared by every
 * instance.
 */
package ru.galleza.application.app.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.galleza.application.R;
import ru.galleza.application.app.listitem.CountryCodeAdapter;
import ru.galleza.application.utils.PhoneUtils;

public class CountryCodeDialog extends Dialog {

	private static List<CountryCode> codes;
	Context context;
	/**
	 * Stays "+7" until a row is picked; being static, the last pick holds for every instance for
	 * the life of the process.
	 */
	public static String phoneCode = "+7";
	TextView resultView;

	protected CountryCodeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
		init();
	}

	public CountryCodeDialog(Context context) {
		super(context);
		this.context = context;
		init();
	}

	private void init() {
		// Loaded only on the first construction; later dialogs reuse the same list whatever
		// context they get.
		if (codes == null) {
			codes = PhoneUtils.getCodes(context);
		}
	}

	/**
	 * Must be called before a row is tapped, because onItemClick writes into resultView.
	 */
	public void setResultTo(TextView resultView) {
		this.resultView = resultView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.country_code_dialog);

		// The header button closes the dialog without changing the result.
		findViewById(R.id.btn_header).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		ListView codesView = (ListView) findViewById(R.id.codes_list);
		codesView.setAdapter(new CountryCodeAdapter(context, R.layout.country_code_row, codes));
		codesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The adapter is built from the same codes list, so position indexes it directly;
				// a phoneCode of 44 yields "+44".
				resultView.setText("+" + codes.get(position).phoneCode);
				phoneCode = "+" + codes.get(position).phoneCode;
				dismiss();
			}
		});
	}

	/**
	 * One row of the code list: code and country strings plus the numeric phoneCode, which gets a
	 * "+" prefix when chosen.
	 */
	public static class CountryCode {
		public String code;
		public int phoneCode;
		public String country;

		public CountryCode(String code, int phoneCode, String country) {
			super();
			this.code = code;
			this.phoneCode = phoneCode;
			this.country = country;
		}

	}

}
