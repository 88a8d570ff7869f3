/*
 * Lists a group's member contacts, one row per Contact showing name and number, and shows the
 * admin label only on the row whose number equals the group's creator. getView reuses convertView
 * when it is given one. Exceptions while filling a row are logged if log4j setup succeeded, and
 * the row is returned as it stands. The static logChecker empties an oversized log file on
 * external storage, then writes the exception to the logger set by the constructor.
 */
package com.solmetix.tello.view;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solmetix.tello.LogEncryption;
import com.solmetix.tello.R;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.Group;
import com.solmetix.tello.log4j.Log4jConfiguration;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class GroupContacts extends BaseAdapter
{
	private List<Contact> listPhonebook;
	private Context context;
	/**
	 * Static, so every instance shares them, and each constructor call configures them again.
	 */
	private static boolean logCofigured = false;
	private static Logger log;
	/**
	 * Per instance, so each adapter uses the group passed to its own constructor.
	 */
	private Group toGroup;

	/**
	 * Keeps the caller's list and group as given; rows reflect later changes to that list once the
	 * view redraws.
	 */
	public GroupContacts(Context context, List<Contact> listPhonebook, Group g)
	{
		this.context = context;
		this.listPhonebook = listPhonebook;
		toGroup = g;
		try
		{
			log = Log4jConfiguration.configureLog4j(GroupContacts.class);
			logCofigured = true;
		}
		catch (Exception e)
		{
			logCofigured = false;
		}

	}

	@Override
	public int getCount()
	{
		return listPhonebook.size();
	}

	@Override
	public Object getItem(int position)
	{
		return listPhonebook.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		View view = convertView;
		try
		{
			final Contact entry;

			entry = listPhonebook.get(position);

			if (view == null)
			{
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.group_contact_adapter, null);
			}

			try
			{

				TextView tvContact = (TextView) view.findViewById(R.id.group_contact_name);
				tvContact.setText(entry.getName());

				TextView tvPhone = (TextView) view.findViewById(R.id.item12);
				tvPhone.setText(entry.getNumber());
				
				TextView tvAdmin=(TextView)view.findViewById(R.id.group_contact_admin);
				String number =toGroup.getCreatedBy() ;
				// Exact string equality, so the same number written in another format, such as
				// "+44123" and "0123", is not marked admin.
				boolean res = entry.getNumber().equals(number);
				if(res)
				{
					tvAdmin.setVisibility(View.VISIBLE);
				}
				else
				{
					tvAdmin.setVisibility(View.GONE);
				}
				
				

			}
			catch(Exception e)
			{
				if(logCofigured)
				{
					LogEncryption.logChecker(e, logCofigured, log);
				}
			}

		}
		catch(Exception e)
		{
			if(logCofigured)
			{
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}
		// If filling the row failed, the inflated or recycled view is still returned, possibly
		// with old text.
		return view;
	}

	private void showDialog(final Contact entry)
	{
		
		
	}
	
	/**
	 * Example: a log file of 10,000,001 bytes is emptied before the exception is written; smaller
	 * or missing files are left alone.
	 */
	public static void logChecker(Exception e)
	{

		try
		{

			String FILE_PATH =
					Environment.getExternalStorageDirectory() + File.separator 
					+ "Tello" + File.separator + "logs" + File.separator +"TelloLog" + ".txt";
			File file = new File(FILE_PATH);
			if (file.exists())
			{
				// Once the log file passes 10,000,000 bytes it is emptied before the current
				// exception is written.
				if (file.length() > 10000000)
				{
					PrintWriter writer = new PrintWriter(file);
					writer.print("");
					writer.close();
				}
			}
			log.error(e, e);

		}
		catch (Exception e1)
		{
			// Failures while checking or writing are printed to standard error and, if logging is
			// configured, logged as well.
			e1.printStackTrace();
			if (logCofigured)
			{
				log.error(e1, e1);
			}
		}
	}

}
