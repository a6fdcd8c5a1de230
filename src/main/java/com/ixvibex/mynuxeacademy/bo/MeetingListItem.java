/*
 * Immutable pairing of a delegate's first and last name with one MeetingsData.Meeting.
 */
package com.ixvibex.mynuxeacademy.bo;

public final class MeetingListItem
{

  public final String delegateFirstName;

  public final String delegateLastName;

  public final MeetingsData.Meeting meeting;

  public MeetingListItem(String delegateFirstName, String delegateLastName, MeetingsData.Meeting meeting)
  {
    this.delegateFirstName = delegateFirstName;
    this.delegateLastName = delegateLastName;
    this.meeting = meeting;
  }

}
