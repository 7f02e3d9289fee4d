/*
 * Defines Group.Entry, a named member of a group tagged with a kind (ACL, property, calendar,
 * nested group or job) and an optional description. Convenience constructors take the name from
 * the source object, and for calendars and jobs the description too; a null description is stored
 * as an empty string. Entries order and compare by name, then kind, and ignore the description.
 * They convert to and from ProtoGroup.Entry, where the job kind and empty descriptions are left
 * unwritten.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Name;
import com.melrelix.core.StringUtils;
import com.melrelix.core.job.Job;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.messaging.proto.ProtoGroup;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Objects;

public class Group {

	public static class Entry implements Comparable<Entry>, Message<Entry> {

		private static final String MESSAGE_TAG = "entry";

		/**
		 * Each kind has a display label and a short tag, and typeMap pairs it with the matching
		 * ProtoGroup.Entry.Type for conversion in both directions.
		 */
		public enum Type {

			ACL("ACL", "+"), PROPERTY("Property", "p"), CALENDAR("Calendar", "c"), GROUP("Group", "g"), JOB("Job", "j");
			private String label;
			private String tag;

			private static final EnumMap<Type, ProtoGroup.Entry.Type> typeMap = new EnumMap<>(Type.class,
					ProtoGroup.Entry.Type.class);

			Type(String label, String tag) {
				this.label = label;
				this.tag = tag;
			}

			public String getLabel() {
				return label;
			}

			public String getTag() {
				return tag;
			}

			public static Type fromProto(ProtoGroup.Entry.Type type) {
				return typeMap.getA(type);
			}

			public ProtoGroup.Entry.Type toProto() {
				return typeMap.getB(this);
			}

		}

		private Type type;
		private String name;
		private String description;

		public Entry() {
		}

		public Entry(ACL acl) {
			// An ACL entry stores the plain string of the ACL's name and no description.
			this(Type.ACL, acl.getName().getName(), null);
		}

		public Entry(Calendar calendar) {
			this(Type.CALENDAR, calendar.getName().getName(), calendar.getDescription());
		}

		public Entry(Job job) {
			this(Type.JOB, job.getName().getName(), job.getDescription());
		}

		public Entry(Name group) {
			this(Type.GROUP, group.getName(), null);
		}

		public Entry(Type type, String name, String description) {
			this.type = type;
			this.name = name;
			// Turning null into an empty string lets toString and toProto treat missing and empty
			// descriptions alike.
			this.description = description != null ? description : "";
		}

		public Type getType() {
			return type;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		@Override
		public String toString() {
			if (StringUtils.isNullOrEmpty(description)) {
				return type + " " + name;
			}
			return type + " " + name + " " + description;
		}

		@Override
		public int hashCode() {
			// The hash uses name and type only, matching equals, so the description does not
			// affect it.
			return Objects.hash(name, type);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;

			if (!(obj instanceof Entry))
				return false;

			// Equality goes through compareTo, so two entries with the same name and kind are
			// equal even when their descriptions differ.
			return compareTo((Entry) obj) == 0;
		}

		@Override
		public int compareTo(Entry that) {
			int i = this.name.compareTo(that.name);
			if (i != 0) {
				return i;
			}

			// Ties on name fall back to the declaration order of Type (ACL, PROPERTY, CALENDAR,
			// GROUP, JOB); for example, "x" as GROUP sorts before "x" as JOB.
			return this.type.compareTo(that.type);
		}

		@Override
		public String getMessageTag() {
			return MESSAGE_TAG;
		}

		@Override
		public ProtoGroup.Entry.Builder toProto() {
			ProtoGroup.Entry.Builder builder = ProtoGroup.Entry.newBuilder();
			// JOB is the proto default type, so it is not written
			if (type != Type.JOB)
				builder.setType(type.toProto());
			builder.setName(name);
			if (!StringUtils.isNullOrEmpty(description))
				builder.setDescription(description);
			return builder;
		}

		@Override
		public Entry fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoGroup.Entry proto = ProtoGroup.Entry.parseFrom(data);
			// Because toProto omits JOB, an entry with no type field is read back as JOB through
			// the proto default.
			type = Type.fromProto(proto.getType());
			name = proto.getName();
			// A missing description becomes an empty string, matching what the constructor stores
			// for null.
			description = proto.hasDescription() ? proto.getDescription() : "";
			return this;
		}

	}

}
