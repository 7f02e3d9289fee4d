/*
 * Builds the iCalendar query and its Response, each converting to and from a ProtoICalendar
 * message. The query holds an optional Filter, sent as a type name plus a value. Without a filter
 * the proto carries no filter type, and fromProto turns that back into null. The Response carries
 * a Result and a list of ICalendar objects; toProto serializes each one, and fromProto rebuilds
 * each one from bytes.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Filter;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.calendar.ICalendar;
import com.melrelix.messaging.proto.ProtoICalendar;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Asks for the iCalendars, all of them or those that match a filter.
 */
public class ICalendarQuery extends AbstractCommandMessage<ICalendarQuery> {

	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ICalendarQuery".hashCode();

	private Filter filter;

	public ICalendarQuery() {
	}

	public Filter getFilter() {
		return filter;
	}

	/**
	 * Returns this so calls can chain, for example new ICalendarQuery().setFilter(f).
	 */
	public ICalendarQuery setFilter(Filter filter) {
		this.filter = filter;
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
	public ProtoICalendar.Query.Builder toProto() {
		ProtoICalendar.Query.Builder builder = ProtoICalendar.Query.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		builder.setChangeGroup(changeGroup);
		if (filter != null) {
			// The type travels as its enum constant name and is read back with
			// Filter.Type.valueOf. Renaming a constant makes messages that still use the old name
			// fail to parse with IllegalArgumentException.
			builder.setFilterType(filter.getType().name());
			builder.setFilter(filter.getValue());
		}
		return builder;
	}

	@Override
	public ICalendarQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoICalendar.Query proto = ProtoICalendar.Query.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		// Presence is decided by the filter type alone. Note that the Filter constructor takes the
		// value first, then the type.
		filter = proto.hasFilterType() ? new Filter(proto.getFilter(), Filter.Type.valueOf(proto.getFilterType())) : null;
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage, ResultList {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ICalendarQuery.Response".hashCode();

		private Result result = new Result();
		/**
		 * Starts empty, so isEmpty is true and toProto sends no iCalendars until addICalendar is
		 * called.
		 */
		private List<ICalendar> icalendars = new ArrayList<>();

		public Response() {
		}

		@Override
		public Result getResult() {
			return result;
		}

		public Response setResult(Result result) {
			this.result = result;
			return this;
		}

		public Collection<ICalendar> getICalendars() {
			// Returns the live list, so changes made through it alter what toProto sends.
			return icalendars;
		}

		public Response addICalendar(ICalendar icalendar) {
			icalendars.add(icalendar);
			return this;
		}

		@Override
		public boolean isEmpty() {
			return icalendars.isEmpty();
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
		public ProtoICalendar.QueryResponse.Builder toProto() {
			ProtoICalendar.QueryResponse.Builder builder = ProtoICalendar.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			for (ICalendar icalendar : icalendars)
				builder.addIcalendars(icalendar.toProto());
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoICalendar.QueryResponse proto = ProtoICalendar.QueryResponse.parseFrom(data);
			// The nested Result is re-encoded to bytes and decoded by Result.fromProto.
			result = new Result().fromProto(proto.getResult().toByteArray());
			// A fresh list replaces the old one, so iCalendars added before fromProto are
			// discarded, not merged.
			icalendars = new ArrayList<>();
			for (ProtoICalendar.ICalendar icalendar : proto.getIcalendarsList())
				icalendars.add(new ICalendar().fromProto(icalendar.toByteArray()));
			return this;
		}

	}

}
