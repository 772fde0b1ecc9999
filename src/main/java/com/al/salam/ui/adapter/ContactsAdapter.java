/*
 * Adapter for a contact list whose items arrive already grouped by header. Each header is shown
 * only above the first row of its run, and a section index lets a side bar jump between headers.
 * Sections are recomputed from the current items on every call, so they follow whatever the filter
 * last published. The filter searches mAllContacts, the snapshot taken at construction, and
 * replaces the displayed items in one step.
 */
package com.al.salam.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.database.bean.SalamContact;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts sorted by header letter. The letter shows above the first contact of each group; the
 * filter keeps the contacts whose name or number contains the typed text.
 */
public class ContactsAdapter extends ArrayAdapter<SalamContact> implements SectionIndexer {

	private LayoutInflater mInflater;

	private int mResource;

	/**
	 * Every contact given at creation; the filter picks from this copy.
	 */
	private List<SalamContact> mAllContacts;

	private Filter mFilter;

	public ContactsAdapter(Context context, int resource, List<SalamContact> objects) {
		super(context, resource, objects);
		mResource = resource;
		mInflater = LayoutInflater.from(context);
		mAllContacts = new ArrayList<SalamContact>(objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(mResource, parent, false);
			holder = new ViewHolder();
			holder.header = (TextView) convertView.findViewById(R.id.contactsHeaderTV);
			holder.name = (TextView) convertView.findViewById(R.id.contactsNameTV);
			holder.number = (TextView) convertView.findViewById(R.id.contactsNumberTV);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SalamContact contact = getItem(position);
		String header = contact.getHeader();
		// A header shows when the row is first or when its header differs from the row above.
		// Headers A, A, B therefore show A, nothing, B. This only groups correctly when equal
		// headers are adjacent; TextUtils.equals also treats two null headers as equal.
		if (position == 0 || !TextUtils.equals(header, getItem(position - 1).getHeader())) {
			holder.header.setVisibility(View.VISIBLE);
			holder.header.setText(header);
		} else {
			holder.header.setVisibility(View.GONE);
		}
		// A contact without a name shows its number as the name.
		if (TextUtils.isEmpty(contact.getNick())) {
			holder.name.setText(contact.getUsername());
		} else {
			holder.name.setText(contact.getNick());
		}
		holder.number.setText(contact.getUsername());
		return convertView;
	}

	@Override
	public Object[] getSections() {
		// Sections are the distinct headers in first-seen order, so headers A, A, B, A give [A,
		// B].
		List<String> sections = new ArrayList<String>();
		for (int i = 0; i < getCount(); i++) {
			String header = getItem(i).getHeader();
			if (!sections.contains(header)) {
				sections.add(header);
			}
		}
		return sections.toArray(new String[sections.size()]);
	}

	@Override
	public int getPositionForSection(int section) {
		Object[] sections = getSections();
		// An out-of-range section index maps to the top row instead of throwing. Otherwise the
		// result is the first row carrying that section's header.
		if (section < 0 || section >= sections.length) {
			return 0;
		}
		for (int i = 0; i < getCount(); i++) {
			if (TextUtils.equals((String) sections[section], getItem(i).getHeader())) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// The position must be a valid row, since getItem is called on it directly. The result is
		// an index into the array getSections builds on this same call.
		Object[] sections = getSections();
		String header = getItem(position).getHeader();
		for (int i = 0; i < sections.length; i++) {
			if (TextUtils.equals((String) sections[i], header)) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new ContactsFilter();
		}
		return mFilter;
	}

	private class ContactsFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			List<SalamContact> values = new ArrayList<SalamContact>();
			// A null or empty constraint restores every original contact. Otherwise the typed text
			// is lowercased. Nicks are compared lowercased, so "an" matches "Dan", while numbers
			// are compared as stored.
			if (TextUtils.isEmpty(constraint)) {
				values.addAll(mAllContacts);
			} else {
				String text = constraint.toString().toLowerCase();
				for (SalamContact contact : mAllContacts) {
					String nick = contact.getNick();
					String number = contact.getUsername();
					if ((nick != null && nick.toLowerCase().contains(text))
							|| (number != null && number.contains(text))) {
						values.add(contact);
					}
				}
			}
			FilterResults results = new FilterResults();
			results.values = values;
			results.count = values.size();
			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Turning off auto-notify keeps clear and addAll from each notifying the list on their
			// own. The single notifyDataSetChanged that follows also turns auto-notify back on, as
			// ArrayAdapter does.
			setNotifyOnChange(false);
			clear();
			addAll((List<SalamContact>) results.values);
			notifyDataSetChanged();
		}
	}

	private static class ViewHolder {
		TextView header;
		TextView name;
		TextView number;
	}
}
