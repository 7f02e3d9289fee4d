/*
 * Requests the server's clock reading; the query itself holds only the command's client id and
 * change group. The Response carries a Result and a ZonedDateTime. The date is sent as an instant,
 * in epoch seconds plus nanoseconds, together with the zone id, and rebuilt from those three
 * parts, so both the moment and the zone survive.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoCluster;
import com.google.protobuf.InvalidProtocolBufferException;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * Asks a server for its current date and time, in its own time zone.
 */
public class DateQuery extends AbstractCommandMessage<DateQuery> {

	/**
	 * The tag "query" is shared with other query messages; the type below, hashed from this
	 * class's name, is what sets it apart.
	 */
	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.DateQuery".hashCode();

	public DateQuery() {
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
	public ProtoCluster.DateQuery.Builder toProto() {
		ProtoCluster.DateQuery.Builder builder = ProtoCluster.DateQuery.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		return builder;
	}

	@Override
	public DateQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoCluster.DateQuery proto = ProtoCluster.DateQuery.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.DateQuery.Response".hashCode();

		private Result result = new Result();
		private ZonedDateTime date;

		public Response() {
		}

		public Response(DateQuery query) {
		}

		public ZonedDateTime getDate() {
			return date;
		}

		public Response setDate(ZonedDateTime date) {
			this.date = date;
			return this;
		}

		@Override
		public Result getResult() {
			return result;
		}

		public Response setResult(Result result) {
			this.result = result;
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
		public ProtoCluster.DateQueryResponse.Builder toProto() {
			ProtoCluster.DateQueryResponse.Builder builder = ProtoCluster.DateQueryResponse.newBuilder();
			builder.setResult(result.toProto());
			// A null date writes none of the three fields, and fromProto reads the absence of the
			// zone as no date.
			if (date != null) {
				Instant instant = date.toInstant();
				// Instant keeps the nanoseconds in 0 to 999999999 even before the epoch. Half a
				// second before it gives epoch second -1 and nano 500000000, which
				// Instant.ofEpochSecond turns back into the same moment.
				builder.setEpochSecond(instant.getEpochSecond());
				builder.setNano(instant.getNano());
				builder.setZone(date.getZone().getId());
			}
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoCluster.DateQueryResponse proto = ProtoCluster.DateQueryResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			if (proto.hasZone()) {
				// ofInstant keeps the moment and attaches the zone, so the local time follows that
				// zone's rules as the receiving JVM knows them. ZoneId.of throws for an id it
				// cannot parse.
				date = ZonedDateTime.ofInstant(Instant.ofEpochSecond(proto.getEpochSecond(), proto.getNano()),
						ZoneId.of(proto.getZone()));
			} else {
				date = null;
			}
			return this;
		}
	}
}
