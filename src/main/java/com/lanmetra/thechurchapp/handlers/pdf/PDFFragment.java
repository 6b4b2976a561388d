/*
 * Shows a panel whose launch button opens a fixed downloaded PDF in an outside viewer app.
 * initializeContent does nothing until both the handler and the view exist; it then hides the
 * download progress, shows the button and attaches the click listener. A click turns the file into
 * a content URI through FileProvider and starts an ACTION_VIEW intent. If no installed app can
 * show PDFs, it shows an error message and finishes the hosting activity.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.ActiveInstanceHelper;
import com.lanmetra.util.PathUtil;

import java.io.File;

public class PDFFragment extends HandlerFragment
{
	public static final String MIME_TYPE_PDF = "application/pdf";
	private static final String TAG = "PDFActivity";

	/**
	 * The system calls this no-argument constructor when it recreates the fragment; if the handler
	 * is then null, initializeContent returns at once.
	 */
	public PDFFragment()
	{
		super();
	}

	/**
	 * ValidFragment is suppressed because fragments should only have a no-argument constructor,
	 * and a handler passed here is not restored when the system recreates the fragment.
	 */
	@SuppressLint("ValidFragment")
	public PDFFragment(PDFHandler pdfHandler)
	{
		super(pdfHandler);
	}

	private OnClickListener createPdfButtonListener()
	{
		return new OnClickListener()
		{
			public void onClick(View v)
			{
				File downloadDirectory = PathUtil.getDownloadDirectory();
				// The file name is fixed, and nothing here checks that the file exists before the
				// viewer is asked to open it.
				File pdfFile = new File(downloadDirectory, "download.pdf");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Without the read-permission grant the outside viewer could not open the content
				// URI.
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// Resolves to "com.lanmetra.thechurchapp.intend.provider". getUriForFile throws
				// IllegalArgumentException unless this matches a declared FileProvider whose paths
				// cover the file.
				String authority = String.format("%s.provider", "com.lanmetra.thechurchapp.intend");
				Uri fileUri = FileProvider.getUriForFile(getActivity(), authority, pdfFile);

				intent.setDataAndType(fileUri, MIME_TYPE_PDF);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					ActiveInstanceHelper.showMessage(getActivity(), getString(R.string.error_cannot_handle_pdf));
					Log.e(TAG, e.toString(), e);
					// Ends the whole hosting activity, not just this fragment.
					getActivity().finish();
				}
			}
		};
	}

	@Override
	public int getLayoutResourceId()
	{
		return R.layout.pdf;
	}

	@Override
	public void initializeContent()
	{
		if (handler == null)
		{
			return;
		}

		setTitle(handler.getFeedUri().toString());

		if (getView() != null)
		{
			// hide the progress here
			getView().findViewById(R.id.pdf_downloading).setVisibility(View.GONE);

			// show the button and add the click listener
			Button launch = getView().findViewById(R.id.pdf_launch);
			launch.setVisibility(View.VISIBLE);
			launch.setOnClickListener(createPdfButtonListener());

			showContent();
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		view.setBackgroundColor(Color.parseColor("#ffD9D9D9"));
		return view;
	}
}
