/*
 * Dialog that asks for a folder name. OK with an empty field shows a toast and keeps the dialog
 * open; a non-empty name is stored and the dialog dismisses. The caller reads getMakeName after
 * dismissal, where an empty string means nothing was entered or Cancel was pressed.
 */
package com.cydefen;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * 디렉토리 생성 팝업 클래스
 */

public class MakeDirectory extends Dialog {
	private Context _context;
	private EditText _txtName;
	private Button _btnOK;
	private Button _btnCancel;
	
	/**
	 * Stays "" unless OK is pressed with text.
	 */
	private String _makeName = "";
	
	public MakeDirectory(Context context) {
		super(context);
		_context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mkr_dialog);
		setTitle(_context.getResources().getText(R.string.config_download_folder_make));
		
		_txtName = (EditText)findViewById(R.id.txtName);
		_btnOK = (Button)findViewById(R.id.btnSave);
		_btnCancel = (Button)findViewById(R.id.btnCancel);
		
		_btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the exact empty string is rejected; a name of spaces is accepted.
				if (_txtName.getText().toString().equals("")) {
					Toast.makeText(_context, _context.getResources().getText(R.string.config_download_folder_make), Toast.LENGTH_SHORT).show();
				} else {
					_makeName = _txtName.getText().toString();
					dismiss();
				}
			}
		});
		
		_btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	/**
	 * Meaningful after dismissal; returns "" for cancel.
	 */
	public String getMakeName() {
		return _makeName;
	}
}
