/*
 * Binds a MeetingListItem to a row showing day, month, start and end time and a delegate line. The
 * meeting's date string holds seconds since the epoch and is parsed into a Date. The end time is
 * that Date plus the meeting duration in seconds. Times are formatted as HH:mm in the French
 * locale, and day and month through Android's DateFormat.
 */
package com.ixvibex.mynuxeacademy.wrapper;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.MeetingListItem;
import com.ixvibex.mynuxeacademy.bo.MeetingsData;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes;
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class MeetingListItemWrapper
{
  public final static class MeetingItemWrapper
      extends SmartRecyclerViewWrapper<MeetingListItem>
  {
    public MeetingItemWrapper(MeetingListItem businessObject)
    {
      super(businessObject, WrapperType.PlayItemWrapper.ordinal(), R.layout.meeting_list_item);
    }

    @Override
    protected Object extractNewViewAttributes(Context context, View view, MeetingListItem businessObject)
    {
      return new MeetingItemAttributes(view);
    }

    private final static class MeetingItemAttributes
        extends SmartRecyclerAttributes<MeetingListItem>
    {

      private final TextView day;

      private final TextView month;

      private final TextView hoursStart;

      private final TextView hoursEnd;

      private final TextView subtitle; // Delegate


      /**
       * Set at the start of each bind, before getDateFromTimestamp reads it.
       */
      private MeetingsData.Meeting meeting;

      /**
       * One formatter per holder, so rows never share a SimpleDateFormat instance. It uses the
       * device's default time zone.
       */
      private SimpleDateFormat formatter;

      public MeetingItemAttributes(View itemView)
      {
        super(itemView);
        day = (TextView) itemView.findViewById(R.id.day);
        month = (TextView) itemView.findViewById(R.id.month);
        hoursStart = (TextView) itemView.findViewById(R.id.hoursStart);
        hoursEnd = (TextView) itemView.findViewById(R.id.hoursEnd);
        subtitle = (TextView) itemView.findViewById(R.id.subtitle);
        formatter = new SimpleDateFormat("HH:mm", Locale.FRANCE);
      }

      @Override
      public void onBusinessObjectUpdated(final MeetingListItem businessObject, boolean wholeListChanged)
      {
        super.onBusinessObjectUpdated(businessObject, wholeListChanged);

        meeting = businessObject.meeting;
        Date date = getDateFromTimestamp();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The duration is in seconds. Example: 5400 added to 09:00 gives an end time of 10:30.
        calendar.add(Calendar.SECOND, meeting.duration);
        Date dateEnd = calendar.getTime();

        day.setText(DateFormat.format("dd", date));
        month.setText(DateFormat.format("MMM", date));
        String start = formatter.format(date);
        String end = formatter.format(dateEnd);
        // The meeting_delegate string is a format pattern that takes the first name, then the last
        // name.
        subtitle.setText(String.format(context.getString(R.string.meeting_delegate), businessObject.delegateFirstName, businessObject.delegateLastName));
        hoursStart.setText(start);
        hoursEnd.setText(end);
      }

      /**
       * If parsing fails, for example on a null or non-numeric string, the result falls back to
       * the current time and a warning is logged, so the row still shows a time.
       */
      private Date getDateFromTimestamp()
      {
        Date result = new Date();
        try
        {
          // Example: "1500" seconds becomes 1,500,000 milliseconds.
          long timestamp = Long.parseLong(meeting.date) * 1000; // Seconds to millis
          result = new Date(timestamp);
        }
        catch (Exception e)
        {
          if (Smartable.log.isWarnEnabled())
          {
            Smartable.log.warn("Unable to parse date", e);
          }
        }
        return result;
      }
    }
  }
}
