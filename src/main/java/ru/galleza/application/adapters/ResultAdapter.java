/*
 * Feeds an expandable list with one group per patient and, under each, that patient's result
 * items, found in the map by the patient's id. Group rows show a localized default name for the
 * user's own profile, or else the patient's full name, rendered as HTML. Child rows show the order
 * date as day.month.year, an HTML-rendered text and a localized status label. The label strings
 * and the date formatter are built once in the constructor, and one Date instance is reused for
 * every child row.
 */
package ru.galleza.application.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import ru.galleza.application.R;
import ru.galleza.application.model.api.ResultListItem;
import ru.galleza.application.model.api.profile.Patient;
import ru.galleza.application.utils.Common;

public class ResultAdapter extends BaseExpandableListAdapter {

   private final Context context;
   private List<Patient> headers; // заголовки
   /**
    * Keyed by the string returned from Patient.getPatientId of the group headers; a patient with
    * no entry here simply has no children.
    */
   private HashMap<String, List<ResultListItem>> items; // данные
   private LayoutInflater inflater;
   private String defaultPatientName;
   private SimpleDateFormat sdf;
   /**
    * Shared scratch Date that getChildView overwrites with setTime before each format; its value
    * means nothing between calls.
    */
   private Date tmp;
   private String statusReady;
   private String statusPartial;
   private String statusNone;

   public ResultAdapter(Context con, List<Patient> list, HashMap<String, List<ResultListItem>> items) {
      context = con;
      headers = list;
      this.items = items;
      defaultPatientName = con.getResources().getString(R.string.default_patient_name);
      // Two-digit day, two-digit month and four-digit year joined by dots, using the default
      // locale because none is given.
      sdf = new SimpleDateFormat("dd.MM.yyyy");
      tmp = new Date();
      statusReady = con.getString(R.string.ready);
      statusPartial = con.getString(R.string.partly_ready);
      statusNone = con.getString(R.string.not_ready);
      inflater = LayoutInflater.from(con);
   }

   @Override
   public boolean isChildSelectable(int groupPosition, int childPosition) {
      return true;
   }

   @Override
   public long getChildId(int groupPosition, int childPosition) {
      // Ids are plain positions, so a child's id depends only on where it sits in its group.
      return childPosition;
   }

   @Override
   public long getGroupId(int groupPosition) {

      return groupPosition;
   }

   @Override
   public boolean hasStableIds() {

      return true;
   }

   @Override
   public int getGroupCount() {
      int res = 0;
      // A null or empty header list gives zero groups.
      if (headers != null && headers.size() != 0)
         res = headers.size();
      return res;
   }

   @Override
   public int getChildrenCount(int arg0) {
      int res = 0;
      // Zero children when either collection is null or empty, or when the patient at this
      // position has no list in the map.
      if (items != null && items.size() != 0 && headers != null && headers.size() != 0)
      {
         List<ResultListItem> list = items.get(headers.get(arg0).getPatientId());
         if (list != null)
            res = list.size();
      }

      return res;
   }

   @Override
   public Object getGroup(int groupPosition) {

      return headers.get(groupPosition);
   }

   @Override
   public Object getChild(int groupPosition, int childPosition) {
      // Has no null checks, so it relies on getChildrenCount having reported at least one child
      // for this group, which means the list exists.
      return items.get(headers.get(groupPosition).getPatientId()).get(childPosition);
   }

   @Override
   public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
      View res = view;
      // A recycled row is reused as is; its padding, text and background are all set again below.
      if (res == null)
         res = inflater.inflate(R.layout.header, null);

      Patient group = (Patient) getGroup(i);

      TextView header = (TextView) res.findViewById(R.id.separator);
      // Left padding is 40dp and right padding 15dp, converted by Common.dpToPixels; top and
      // bottom use the edit_top_margin dimension.
      header.setPadding(Common.dpToPixels(40.0F), (int) context.getResources().getDimension(R.dimen.edit_top_margin),
            Common.dpToPixels(15.0F), (int) context.getResources().getDimension(R.dimen.edit_top_margin));

      header.setText(Html.fromHtml(getSectionName(group)));
      header.setBackgroundColor(ContextCompat.getColor(context, R.color.new_white));
      return res;
   }

   private String getSectionName(Patient group) {
      String res = "";
      // The user's own profile (isMine) is labelled with the localized default name instead of its
      // full name.
      if (group.isMine())
         res = defaultPatientName;
      else
         res = group.getFullname();
      return res;
   }

   @Override
   public View getChildView(int groupPosition, int childPosition, boolean b, View view,
                            ViewGroup viewGroup) {
      ResultListItem item = (ResultListItem) getChild(groupPosition, childPosition);
      View res = view;
      if (res == null)
         res = inflater.inflate(R.layout.list_analysis, null);


      // Date.setTime takes milliseconds since the epoch, so getOrderDate is used as that value.
      tmp.setTime(item.getOrderDate());
      TextView t1 = (TextView) res.findViewById(R.id.list_content1);
      TextView t2 = (TextView) res.findViewById(R.id.list_content2);
      TextView t3 = (TextView) res.findViewById(R.id.list_content3);
      t1.setText(sdf.format(tmp));
      t2.setText(Html.fromHtml(item.getInz()));
      t3.setText(translateStatus(item.getStatus()));
      return res;
   }

   /**
    * Maps exactly "complete", "partial" and "none" to their localized labels; any other value
    * yields an empty string, and a null status throws NullPointerException on equals.
    */
   private String translateStatus(String s) {
      String res = "";
      if (s.equals("complete"))
         res = statusReady;
      else if (s.equals("partial"))
         res = statusPartial;
      else if (s.equals("none"))
         res = statusNone;

      return res;

   }
}
