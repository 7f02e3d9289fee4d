/*
 * Holds captured job output as a bounded head of first lines and an optional tail of last lines,
 * with a configured separator marking the lines dropped between them. Builder takes lines one at a
 * time and cuts long ones. It fills the head first and then keeps a rolling window of the latest
 * lines in the tail. build passes the builder to the Output constructor, which folds a tail that
 * never overflowed back into the head. Output then converts to and from JSON, protobuf, text and
 * files, and carries head, tail and the hasTail flag through each form.
 */
package com.melrelix.core.job;

import com.melrelix.core.Configs;
import com.melrelix.core.JSON;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Output implements Message<Output>, JSON<Output> {
    private static final String MESSAGE_TAG="output";
    public static final String JSON_HEAD="head";
    public static final String JSON_TAIL="tail";

    /**
     * Both values are read from configuration when the class loads. SEPARATOR may span several
     * lines.
     */
    public static final String SEPARATOR=(String)Configs.get("melrelix.output.separator");
    public static final String TRUNCATED=(String)Configs.get("melrelix.output.line.truncated.suffix");
    /**
     * Matches both LF and CRLF endings when addConcatenatedLines splits text.
     */
    public static final Pattern newlineMatcher=Pattern.compile("\\r?\\n");

    private List<String> head=new ArrayList<String>();
    private List<String> tail=new ArrayList<String>();
    /**
     * True when lines were dropped between head and tail, which is what makes getLines insert the
     * separator.
     */
    private boolean hasTail=false;

    public Output() { }

    public Output(File file) throws IOException {
        this(new Output.Builder().addFile(file));
    }

    /**
     * Records the exception class name and one indented line per stack frame. The message is not
     * recorded, and the default Builder limits and truncation apply.
     */
    public Output(Exception exception) {
        Builder builder=new Builder();
        builder.addLine(exception.getClass().getName());
        for (StackTraceElement element : exception.getStackTrace()) {
            builder.addLine("  at "+element.toString());
        }
        setBuilder(builder);
    }

    public Output(Builder builder) {
        setBuilder(builder);
    }

    public Output(List<String> head, List<String> tail, boolean hasTail) {
        this.head.addAll(head);
        this.tail.addAll(tail);
        this.hasTail=hasTail;
    }

    /**
     * Only a tail that overflowed is kept apart. Otherwise its lines directly follow the head, so
     * no separator appears. Example with head 2 and tail 3: lines a to d give a head of a,b,c,d.
     * Lines a to g give a head of a,b and a tail of e,f,g, with hasTail set.
     */
    private void setBuilder(Builder builder) {
        head.addAll(builder.getHead());
        if (builder.isTailFull()&&builder.hasTail()) {
            tail.addAll(builder.getTail());
            hasTail=true;
        } else if (builder.hasTail()) {
            // Unfull Tail into head
            head.addAll(builder.getTail());
        }
    }


    public List<String> getHead() {
        return head;
    }

    public List<String> getTail() {
        return tail;
    }

    public boolean hasTail() {
        return hasTail;
    }

    /**
     * A separator is added only when hasTail is set. Without a tail the result is a copy of the
     * head.
     */
    public List<String> getLines() {
        List<String> lines=new ArrayList<String>(head);
        if (hasTail) {
            lines.addAll(getSeparator());
            lines.addAll(tail);
        }
        return lines;
    }

    public boolean isEmpty() {
        // An output with hasTail set but an empty tail still counts as non-empty, because it
        // records dropped lines.
        return head.isEmpty()&&tail.isEmpty()&&!hasTail;
    }

    /**
     * Falls back to the tail when the head is empty. Null only when both are empty.
     */
    public String getFirstLine() {
        if (!head.isEmpty()) return head.get(0);
        if (!tail.isEmpty()) return tail.get(0);
        return null;
    }

    /**
     * Prefers the tail, since it holds the latest lines. Null only when both lists are empty.
     */
    public String getLastLine() {
        if (!tail.isEmpty()) return tail.get(tail.size()-1);
        if (!head.isEmpty()) return head.get(head.size()-1);
        return null;
    }

    /**
     * Each line is ended by println with the platform line separator. The separator lines come
     * from getSeparator, so they are written whenever a tail exists or hasTail is set.
     */
    public void write(File file) throws FileNotFoundException {
        PrintStream out=new PrintStream(file);
        for (String line : head) {
            out.println(line);
        }
        for (String line : getSeparator()) {
            out.println(line);
        }
        for (String line : tail) {
            out.println(line);
        }
        out.close();
    }

    /**
     * With a non-empty tail, split with -1 keeps trailing empty strings. With hasTail but no tail
     * lines, they are dropped. For example, a separator "---\n" gives "---" and "" in the first
     * case but only "---" in the second.
     */
    public List<String> getSeparator() {
        List<String> lines=new ArrayList<String>();
        if (!tail.isEmpty()) {
            lines.addAll(Arrays.asList(SEPARATOR.split("\n",-1)));
        } else if (hasTail) {
            lines.addAll(Arrays.asList(SEPARATOR.split("\n")));
        }
        return lines;
    }

    @Override
    public String toString() {
        return StringUtils.join("\n",getLines());
    }

    @Override
    public Output fromJSON(JSONObject json) throws JSONException {
        head.clear();
        if (json.has(JSON_HEAD)) {
            JSONArray array=json.getJSONArray(JSON_HEAD);
            for (int i=0; i<array.length(); i++) {
                head.add(array.getString(i));
            }
        }
        tail.clear();
        hasTail=json.has(JSON_TAIL);
        if (hasTail) {
            JSONArray array=json.getJSONArray(JSON_TAIL);
            for (int i=0; i<array.length(); i++) {
                tail.add(array.getString(i));
            }
        }
        return this;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json=new JSONObject();
        if (!head.isEmpty()) json.put(JSON_HEAD,head);
        // An empty tail array is still written when hasTail is set, so fromJSON can restore the
        // flag.
        if (hasTail||!tail.isEmpty()) json.put(JSON_TAIL,tail);
        return json;
    }

    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoJob.Output.Builder toProto() {
        ProtoJob.Output.Builder builder=ProtoJob.Output.newBuilder();
        builder.addAllHead(head);
        builder.addAllTail(tail);
        // The flag is set only when true and left at its default otherwise, which getHasTail reads
        // back as false.
        if (hasTail) builder.setHasTail(true);
        return builder;
    }

    @Override
    public Output fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoJob.Output proto=ProtoJob.Output.parseFrom(data);
        head.clear();
        head.addAll(proto.getHeadList());
        tail.clear();
        tail.addAll(proto.getTailList());
        hasTail=proto.getHasTail();
        return this;
    }

    /**
     * Collects lines under head, tail and line-length limits, and keeps the flags that tell Output
     * whether any lines were dropped.
     */
    public static class Builder {
        private int maxLineLength;
        private int truncateLength;
        private int headLinesMax;
        private int tailLinesMax;
        private List<String> head=new ArrayList<String>();
        private List<String> tail=new ArrayList<String>();
        private boolean headFull;
        private boolean tailFull;
        private boolean fillTail;

        public Builder() {
            this((Integer)Configs.get("melrelix.output.lines.head"),(Integer)Configs.get("melrelix.output.lines.tail"),
                    (Integer)Configs.get("melrelix.output.line.length"));
        }

        public Builder(int headLines, int tailLines) {
            this(headLines,tailLines,(Integer)Configs.get("melrelix.output.line.length"));
        }

        public Builder(int headLines, int tailLines, int maxLineLength) {
            headLinesMax=headLines;
            // A head limit below 1 starts full, so lines go straight to the tail. A tail limit of
            // 0 or less turns off the rolling tail, so lines after the head only mark the output
            // as truncated.
            headFull=(headLines<1);
            tailLinesMax=tailLines;
            tailFull=false;
            fillTail=(tailLines>0);
            setMaxLineLength(maxLineLength);
        }

        public Output build() {
            return new Output(this);
        }

        public int getHeadLinesMax() {
            return headLinesMax;
        }

        /**
         * Clamped so that a head larger than its limit reports 0 instead of a negative count.
         */
        public int getHeadLinesFree() {
            return Math.max(headLinesMax-head.size(),0);
        }

        public int getTailLinesMax() {
            return tailLinesMax;
        }

        public int getTailLinesFree() {
            return Math.max(tailLinesMax-tail.size(),0);
        }


        public int getMaxLineLength() {
            return maxLineLength;
        }

        private void setMaxLineLength(int length) {
            this.maxLineLength=length;
            // Leaves room for the suffix and is clamped at 0, so a limit shorter than the suffix
            // keeps only the suffix.
            truncateLength=length-TRUNCATED.length();
            if (truncateLength<0) truncateLength=0;
        }

        public List<String> getHead() {
            return head;
        }

        public boolean hasHead() {
            return !head.isEmpty();
        }

        public boolean isHeadFull() {
            return headFull;
        }

        public List<String> getTail() {
            return tail;
        }

        /**
         * True either when the tail has lines or when lines were dropped with no tail to hold
         * them.
         */
        public boolean hasTail() {
            return tailFull||!tail.isEmpty();
        }

        public boolean isTailFull() {
            return tailFull;
        }

        public Builder addFile(File file) throws IOException {
            // FileReader decodes with the platform default charset.
            BufferedReader in=new BufferedReader(new FileReader(file));
            String line;
            while ((line=in.readLine())!=null) {
                addLine(line);
            }
            in.close();
            return this;
        }

        public Builder addLines(String... lines) {
            for (String line : lines) {
                addLine(line);
            }
            return this;
        }

        /**
         * Once the head is full, lines go to the rolling tail. With no tail, the first extra line
         * only sets tailFull, and later lines are discarded.
         */
        public Builder addLine(String line) {
            if (!headFull) {
                addHead(truncate(line));
            } else if (fillTail) {
                addTail(truncate(line));
            } else if (!tailFull) {
                tailFull=true;
            }
            return this;
        }

        public Builder addConcatenatedLines(String lines) {
            // Null or empty text adds no line at all, not even one empty line.
            if (lines==null||lines.length()==0) return this;

            int start=0;
            final Matcher matcher=newlineMatcher.matcher(lines);
            // Each newline match closes a line. A trailing newline adds no final empty line. For
            // example, "a\r\nb\n" yields a and b, while "a\n\nb" yields a, an empty line and b.
            while (matcher.find()) {
                int end=matcher.start();
                addLine(lines.substring(start,end));
                start=matcher.end();
            }

            if (start<lines.length()) addLine(lines.substring(start));
            return this;
        }

        /**
         * Unlike addLine, it never overflows into the tail. It returns false once the head is
         * full, and a line offered to a full head is not added.
         */
        public boolean appendHead(String line) {
            if (headFull) return false;
            head.add(truncate(line));
            if (head.size()>=headLinesMax) headFull=true;
            return !headFull;
        }

        /**
         * Inserts at the front, so callers feed lines from last to first. Returns false once the
         * tail is full, and later lines are refused.
         */
        public boolean prependTail(String line) {
            if (tailFull) return false;

            // Skip empty lines at the very end of the output
            if (line.length()==0&&tail.isEmpty()) return true;

            tail.add(0,truncate(line));
            if (tail.size()>=tailLinesMax) tailFull=true;
            return !tailFull;
        }

        /**
         * Appends even past the limit, without evicting. It returns false once the tail holds
         * tailLinesMax or more lines.
         */
        public boolean appendTail(String line) {
            tail.add(truncate(line));
            if (tail.size()>=tailLinesMax) tailFull=true;
            return !tailFull;
        }

        private void addHead(String line) {
            head.add(line);
            if (head.size()>=headLinesMax) headFull=true;
        }

        /**
         * Rolling window: once the tail holds tailLinesMax lines, each new line evicts the oldest.
         * The first eviction sets tailFull, which records that lines were dropped.
         */
        private void addTail(String line) {
            if (tailFull) {
                tail.remove(0);
            } else if (tail.size()>=tailLinesMax) {
                tail.remove(0);
                tailFull=true;
            }
            tail.add(line);
        }

        private String truncate(String line) {
            // A line of exactly maxLineLength is also cut. Example: with a limit of 10 and a
            // 3-character suffix, truncateLength is 7, so a 12-character line becomes its first 7
            // characters plus the suffix, 10 in all.
            if (line.length()<maxLineLength) return line;
            return line.substring(0,truncateLength)+TRUNCATED;
        }
    }
}
