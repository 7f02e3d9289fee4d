/*
 * Carries a calendar request and its reply in protobuf form. The query can hold a name, a filter
 * and change ids, and each is optional on the wire: toProto writes the name and filter only when
 * they are set, and fromProto turns their absence back into null. The replier builds Response from
 * the query so the change ids come back, then adds the matching calendars and sets a Result. The
 * reading side checks getResult and isEmpty, or takes getCalendar when one name was asked for.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Filter;
import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.messaging.proto.ProtoCalendar;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for calendars: one by name, those that match a filter, or the versions of one calendar
 * at the given change ids.
 */
public class CalendarQuery extends AbstractCommandMessage<CalendarQuery> {

	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.CalendarQuery".hashCode();

	private Name name;
	private Filter filter;
	/**
	 * Starts empty, so a query built without change ids sends none.
	 */
	private List<String> changeIds = new ArrayList<>();

	public CalendarQuery() {
	}

	public CalendarQuery(Name name) {
		this.name = name;
	}

	public CalendarQuery(Name name, List<String> changeIds) {
		this.name = name;
		// The ids are copied into this query's own list, so later changes to the caller's list do
		// not reach it.
		this.changeIds.addAll(changeIds);
	}

	public Name getName() {
		return name;
	}

	public Filter getFilter() {
		return filter;
	}

	public CalendarQuery setFilter(Filter filter) {
		this.filter = filter;
		return this;
	}

	public List<String> getChangeIds() {
		return changeIds;
	}

	public CalendarQuery addChangeId(String changeId) {
		changeIds.add(changeId);
		return this;
	}

	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public int getMessageType() {
		return MESSAGE_TYPE;
	}

	@Override
	public ProtoCalendar.Query.Builder toProto() {
		ProtoCalendar.Query.Builder builder = ProtoCalendar.Query.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		builder.setChangeGroup(changeGroup);
		if (name != null)
			builder.setName(name.toProto());
		if (filter != null) {
			// A filter goes over as two fields, the name of its type's enum constant and its
			// value, and fromProto joins them back into one Filter.
			builder.setFilterType(filter.getType().name());
			builder.setFilter(filter.getValue());
		}
		builder.addAllChangeIds(changeIds);
		return builder;
	}

	@Override
	public CalendarQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoCalendar.Query proto = ProtoCalendar.Query.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		name = proto.hasName() ? new Name(proto.getName()) : null;
		// Presence depends on the filter type field alone. Filter.Type.valueOf throws
		// IllegalArgumentException when the received name is not a constant of the local enum, so
		// both ends need the same Filter.Type constants.
		filter = proto.hasFilterType() ? new Filter(proto.getFilter(), Filter.Type.valueOf(proto.getFilterType())) : null;
		// Copying into an ArrayList gives a mutable list, so addChangeId still works after
		// parsing; protobuf's repeated-field lists cannot be changed.
		changeIds = new ArrayList<>(proto.getChangeIdsList());
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage, ResultList {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.CalendarQuery.Response".hashCode();

		private Result result = new Result();
		private List<Calendar> calendars = new ArrayList<>();
		private List<String> changeIds = new ArrayList<>();

		public Response() {
		}

		/**
		 * The response echoes the query's change ids, so that callers can tell a listing from a
		 * comparison of versions.
		 */
		public Response(CalendarQuery query) {
			changeIds.addAll(query.changeIds);
		}

		@Override
		public Result getResult() {
			return result;
		}

		public Response setResult(Result result) {
			this.result = result;
			return this;
		}

		public List<Calendar> getCalendars() {
			return calendars;
		}

		/**
		 * @return the first calendar, null if there is none
		 */
		public Calendar getCalendar() {
			return calendars.isEmpty() ? null : calendars.get(0);
		}

		public Response addCalendar(Calendar calendar) {
			calendars.add(calendar);
			return this;
		}

		public List<String> getChangeIds() {
			return changeIds;
		}

		@Override
		public boolean isEmpty() {
			// Only calendars count, so echoed change ids alone do not make a reply non-empty.
			return calendars.isEmpty();
		}

		@Override
		public String getMessageTag() {
			return MESSAGE_TAG;
		}

		@Override
		public int getMessageType() {
			return MESSAGE_TYPE;
		}

		@Override
		public ProtoCalendar.QueryResponse.Builder toProto() {
			ProtoCalendar.QueryResponse.Builder builder = ProtoCalendar.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			for (Calendar calendar : calendars)
				builder.addCalendars(calendar.toProto());
			builder.addAllChangeIds(changeIds);
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoCalendar.QueryResponse proto = ProtoCalendar.QueryResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			// The list is replaced rather than appended to. Each calendar is rebuilt by
			// re-serializing its nested message and passing the bytes to Calendar.fromProto.
			calendars = new ArrayList<>();
			for (ProtoCalendar.Calendar calendar : proto.getCalendarsList())
				calendars.add(new Calendar().fromProto(calendar.toByteArray()));
			changeIds = new ArrayList<>(proto.getChangeIdsList());
			return this;
		}

	}

}
