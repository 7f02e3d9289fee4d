package com.melrelix.cli;

import com.melrelix.cli.antlr.CommandsBaseListener;
import com.melrelix.cli.antlr.CommandsParser;
import com.melrelix.core.City;
import com.melrelix.core.Day;
import com.melrelix.core.Filter;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.NumberUtils;
import com.melrelix.core.Period;
import com.melrelix.core.Property;
import com.melrelix.core.StringUtils;
import com.melrelix.core.Time;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.Usage;
import com.melrelix.core.Usages;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.property.Schema;
import com.melrelix.core.schedule.DateSchedule;
import com.melrelix.core.schedule.MonthlySchedule;
import com.melrelix.core.schedule.RepeatSchedule;
import com.melrelix.core.schedule.Schedule;
import com.melrelix.core.schedule.SolarSchedule;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.JobControl;
import com.melrelix.messaging.message.JobStatusQuery;
import java.text.ParseException;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ANTLRErrorListener;

/**
 * Runs parsed CLI commands through the listener callbacks and keeps subscription and output
 * settings between commands.
 */
public class CommandExecutor
    extends CommandsBaseListener
{
    private boolean currentGroupSet = false;
    private JobStatusListener jobStatusListener = null;
    private boolean summaryOutput = true;

    /**
     * Turns one parsed command into a message for the server, reporting its own parse errors.
     */
    private class CommandParser
        extends CommandsBaseListener
        implements ANTLRErrorListener
    {
        /**
         * Set only when a handler succeeds. It stays null after any error or when the command only
         * prints output.
         */
        Message command;

        @Override
        @Usages(value = {
            @Usage(name = "job schedule",
                   args = "(add|delete) <name> at <hh:mm:mm> [<dd/mm/yyyy>]",
                   description = "Add/delete a date schedule to the specified job." ),
            @Usage(name = "job schedule",
                   args = "(add|delete) <name> at <hh:mm:mm> (mon|tue|wed|thu|fri|sat|sun)",
                   description = "Add/delete a date schedule to the specified job." )
        })
        public void exitJobDateSchedule(
            CommandsParser.JobDateScheduleContext ctx )
        {
            // Once a syntax error has been reported, the handlers leave the command unset.
            if( wasError() )
                return;

            Job job = getJob( getName( ctx.uri() ) );
            if( job == null )
                return;

            boolean add = childEquals( ctx, 1, "add" );

            List<String> l = new ArrayList<>();
            for( CommandsParser.WordContext word : ctx.word() )
                l.add( word.getText() );

            String value;
            DayOfWeek day = null;
            if( l.size() > 1 )
            {
                switch( l.get( 1 ).toLowerCase() )
                {
                    case "mon":
                    case "monday":
                        day = DayOfWeek.MONDAY;
                        break;
                    case "tue":
                    case "tuesday":
                        day = DayOfWeek.TUESDAY;
                        break;
                    case "wed":
                    case "wednesday":
                        day = DayOfWeek.WEDNESDAY;
                        break;
                    case "thu":
                    case "thursday":
                        day = DayOfWeek.THURSDAY;
                        break;
                    case "fri":
                    case "friday":
                        day = DayOfWeek.FRIDAY;
                        break;
                    case "sat":
                    case "saturday":
                        day = DayOfWeek.SATURDAY;
                        break;
                    case "sun":
                    case "sunday":
                        day = DayOfWeek.SUNDAY;
                        break;
                }

                // If the second word is not a day name, every word together is taken as the
                // date/time text, such as a time followed by a date. If it is a day name, only the
                // first word is parsed as the time.
                if( day == null )
                    value = StringUtils.join( " ", l );
                else
                    value = l.get( 0 );
            }
            else
                value = l.get( 0 );

            // Now is taken in the job's own time zone, so the "already passed today" check matches
            // the job's clock and not the local one.
            LocalDateTime now = LocalDateTime.now(
                job.getTimeZone().toZoneId() );

            LocalDateTime dateTime;
            try
            {
                dateTime = TimeUtils.parseDateTime( value );
            }
            catch( ParseException e )
            {
                parseError( Localise.format(
                    "Invalid from date/time: %s", value ) );
                return;
            }

            // A time given alone, or a time followed by a weekday, is treated as the next
            // occurrence of that time. A full date is used exactly as given. For example, at 10:00
            // a time of "09:30" becomes 09:30 tomorrow. With a weekday, the date is first moved
            // past now and then moved forward up to six more days until the weekday matches.
            if( (l.size() == 1)
                || (day != null) )
            {
                // If we are passed an absolute time, but it was before now
                // then it must have been intended for the following day
                if( dateTime.isBefore( now ) )
                    dateTime = dateTime.plusDays( 1 );

                // If we are waiting for a particular day of the week
                // advance the date time until we find the correct day
                if( day != null )
                {
                    while( dateTime.getDayOfWeek() != day )
                        dateTime = dateTime.plusDays( 1 );
                }
            }

            if( addRemoveSchedule( job, new DateSchedule( dateTime ), add ) )
                command = new JobCommand( job, JobCommand.Action.UPDATE );
        }

        @Override
        @Usages(value = {
            @Usage(name = "job schedule",
                   args = "(add|delete) <name> (1st|2nd|3rd|4th|5th|last) (mon|tue|wed|thu|fri|sat|sun) of month at <hh>:<mm>[:<ss>]",
                   description = "Add/delete a monthly start schedule to the specified job." ),
            @Usage(name = "job schedule",
                   args = "(add|delete) <name> [(2nd|3rd|4th|...)] last day of month at <hh>:<mm>[:<ss>]",
                   description = "Add/delete a monthly start schedule to the specified job." ),
            @Usage(name = "job schedule",
                   args = "(add|delete) <name> last weekday of month at <hh>:<mm>[:<ss>]",
                   description = "Add/delete a monthly start schedule to the specified job." ),
            @Usage(name = "job schedule",
                   args = "(add|delete) <name> <mday> [or closest weekday] of month at <hh>:<mm>[:<ss>]",
                   description = "Add/delete a monthly start schedule to the specified job." )
        })
        public void exitJobMonthlySchedule(
            CommandsParser.JobMonthlyScheduleContext ctx )
        {
            if( wasError() )
                return;

            Job job = getJob( getName( ctx.uri() ) );
            if( job == null )
                return;

            boolean add = childEquals( ctx, 1, "add" );

            List<String> tokens = StringUtils.lowerCaseAll(
                getStrings( ctx.word() ) );

            // The last word is always the time. It is removed so that the remaining tokens
            // describe only the day. This needs at least one word, because an empty list would
            // make the index -1.
            Time time = parseTime( tokens.remove( tokens.size() - 1 ) );
            if( time == null )
                return;

            MonthlySchedule schedule;
            // One token is "<mday>". Four tokens are "<mday> or closest weekday", and the three
            // trailing words must match that phrase exactly.
            if( (tokens.size() == 1) || (tokens.size() == 4) )
            {
                String s = tokens.remove( 0 );

                int i;
                try
                {
                    i = NumberUtils.parseOrdinal( s );
                }
                catch( NumberFormatException e )
                {
                    parseError( Localise.format( "Invalid day of month: %s", s ) );
                    return;
                }

                if( tokens.size() == 0 )
                    schedule = new MonthlySchedule( time, i );
                else
                {
                    s = StringUtils.join( " ", tokens );
                    if( s.equals( "or closest weekday" ) )
                        schedule = new MonthlySchedule( time, i, Day.WEEKDAY,
                            1, false );
                    else
                    {
                        parseError( Localise.format(
                            "\"%s\" unexpected, did you mean \"or closest weekday\"?",
                            s ) );
                        return;
                    }
                }
            }
            else if( (tokens.size() == 2) && (tokens.get( 0 ).equals( "last" )) )
            {
                String s = tokens.get( 1 );

                Day day;
                if( !s.equals( "day" ) )
                {
                    try
                    {
                        day = Day.forName( s );
                    }
                    catch( IllegalArgumentException e )
                    {
                        parseError( Localise.format(
                            "Invalid day: %s", s ) );
                        return;
                    }
                }
                else
                    day = Day.DAILY;

                // Counts from the end of the month with no offset. "day" maps to DAILY, so any day
                // qualifies.
                schedule = new MonthlySchedule( time, 0, day, 0, true );
            }
            else if( tokens.size() == 3 )
            {
                String s = tokens.remove( 0 );
                int i;
                try
                {
                    i = NumberUtils.parseOrdinal( s );
                }
                catch( NumberFormatException e )
                {
                    parseError( Localise.format(
                        "Invalid number: %s", s ) );
                    return;
                }

                s = StringUtils.join( " ", tokens );
                if( !s.equals( "last day" ) )
                {
                    parseError( Localise.format(
                        "\"%s\" unexpected, did you mean \"last day\"?", s ) );
                    return;
                }

                // The ordinal is negated so that it counts back from the month end. For example,
                // "3rd last day" parses 3 and passes -3.
                schedule = new MonthlySchedule( time, 0, Day.DAILY, -i, true );
            }
            else if( tokens.size() == 2 )
            {
                String s = tokens.get( 0 );
                int i;
                try
                {
                    i = NumberUtils.parseOrdinal( s );
                }
                catch( NumberFormatException e )
                {
                    parseError( Localise.format(
                        "Invalid number: %s", s ) );
                    return;
                }

                try
                {
                    s = tokens.get( 1 );
                    // Here the form is "<ordinal> <weekday>". An unknown day name, or values the
                    // schedule refuses, are reported with the exception's own message.
                    schedule = new MonthlySchedule( time, Day.forName( s ), i );
                }
                catch( IllegalArgumentException e )
                {
                    outputError( e, e.getMessage() );
                    return;
                }
            }
            else
            {
                // Any other token count matches none of the monthly forms.
                parseError( Localise.format(
                    "Invalid monthly schedule command" ) );
                return;
            }

            if( addRemoveSchedule( job, schedule, add ) )
                command = new JobCommand( job, JobCommand.Action.UPDATE );
        }

        @Override
        @Usage(name = "job schedule",
               args = "(add|delete) <name> every <period> (seconds|minutes|hours|days|weeks) [from <hh:mm:mm> [<dd/mm/yyyy>]]",
               description = "Add/delete a repeating start schedule to the specified job." )
        public void exitJobRepeatSchedule(
            CommandsParser.JobRepeatScheduleContext ctx )
        {
            if( wasError() )
                return;

            Job job = getJob( getName( ctx.uri() ) );
            if( job == null )
                return;

            boolean add = childEquals( ctx, 1, "add" );

            String period = ctx.NUMBER().getText() + " "
                + getChild( ctx, 5 );

            RepeatSchedule schedule;
            try
            {
                schedule = new RepeatSchedule( new Period( period,
                    Period.Unit.YEAR  ) );
            }
            catch( IllegalArgumentException e )
            {
                parseError( "Invalid repeat period: %s", period );
                return;
            }

            // A parsed period of zero or less is rejected, so a repeat can never fire at a zero
            // interval.
            if( schedule.getPeriod().getValue() < 1 )
            {
                parseError( Localise.format( "Repeat period "
                    + "must be greater than 0." ) );
                return;
            }

            // The optional "from" words set the epoch that repeats are counted from. It must not
            // lie in the future.
            if( ctx.word().size() > 0 )
            {
                List<String> l = new ArrayList<>();
                for( CommandsParser.WordContext word : ctx.word() )
                    l.add( word.getText() );

                String s = StringUtils.join( " ", l );
                try
                {
                    LocalDateTime epoch = TimeUtils.parseDateTime( s );
                    if( epoch.isAfter( LocalDateTime.now() ) )
                    {
                        parseError( Localise.format(
                            "From date/time must be in the past" ) );
                        return;
                    }

                    schedule.setEpoch( epoch );
                }
                catch( ParseException e )
                {
                    parseError( Localise.format(
                        "Invalid from date/time: %s", s ) );
                    return;
                }
            }

            if( addRemoveSchedule( job, schedule, add ) )
                command = new JobCommand( job, JobCommand.Action.UPDATE );
        }

        @Override
        @Usage(name = "job schedule",
               args = "(add|delete) <name> [<offset> (seconds|minutes|hours)]? (before|after)? (astronomical|civil|nautical|official)? (sunrise|sunset) <city>",
               description = "Add/delete a sunrise/sunset start schedule to the specified job." )
        public void exitJobSolarSchedule(
            CommandsParser.JobSolarScheduleContext ctx )
        {
            if( wasError() )
                return;

            Job job = getJob( getName( ctx.uri() ) );
            if( job == null )
                return;

            boolean add = childEquals( ctx, 1, "add" );

            SolarSchedule.Zenith zenith = SolarSchedule.Zenith.CIVIL;
            SolarSchedule.Event event = SolarSchedule.Event.SUNRISE;
            boolean offsetBefore = true;
            // Defaults when a word is omitted: civil zenith, sunrise, and a zero-second offset
            // applied before the event.
            Period offset = new Period( 0, Period.Unit.SECOND );

            List<String> tokens = getStrings( ctx );
            // Scanning starts at index 3, skipping the tokens that come before the schedule
            // options. Words may appear in any order until "in" or an unrecognised token ends the
            // scan.
            int i = 3;
            tokenLoop:
            while( i < tokens.size() )
            {
                // Upper-casing lets the words match the enum constant names regardless of how the
                // user typed them.
                String token = tokens.get( i++ ).toUpperCase();
                switch( token )
                {
                    case "BEFORE":
                        continue;
                    case "AFTER":
                        offsetBefore = false;
                        continue;
                    case "SUNRISE":
                        event = SolarSchedule.Event.SUNRISE;
                        continue;
                    case "SUNSET":
                        event = SolarSchedule.Event.SUNSET;
                        continue;
                    case "IN":
                        // The city name follows
                        break tokenLoop;
                }

                // Each token is tried as the offset number, then as a unit, then as a zenith. The
                // first match wins.
                try
                {
                    offset.setValue( Integer.parseInt( token ) );
                    continue;
                }
                catch( NumberFormatException e )
                {
                    // Continue on
                }

                try
                {
                    // A trailing S is stripped so that both "minute" and "minutes" map to the
                    // singular unit constant.
                    offset.setUnit( Period.Unit.valueOf(
                        (token.endsWith( "S" )
                            ? token.substring( 0, token.length() - 1 )
                            : token) ) );
                    continue;
                }
                catch( IllegalArgumentException e )
                {
                    // Continue on
                }

                try
                {
                    zenith = SolarSchedule.Zenith.valueOf( token );
                    continue;
                }
                catch( IllegalArgumentException e )
                {
                    // Continue on
                }

                break;
            }

            // Everything from the scan position to the end is joined back together, so multi-word
            // city names are kept whole.
            String token = StringUtils.join(
                " ", tokens.subList( i, tokens.size() ) );

            City city = City.getCity( token );
            if( city == null )
            {
                parseError( Localise.format( "Unknown city %s", token ) );
                return;
            }

            Schedule schedule = new SolarSchedule(
                zenith, event, offsetBefore, offset, city );

            if( addRemoveSchedule( job, schedule, add ) )
                command = new JobCommand( job, JobCommand.Action.UPDATE );
        }

        /**
         * Returns false after printing a message when adding a duplicate or deleting a schedule
         * the job does not have. Callers send an update only on true.
         */
        private boolean addRemoveSchedule( Job job,
            Schedule schedule, boolean add )
        {
            boolean success;

            if( add )
            {
                success = job.addSchedule( schedule );
                if( !success )
                    output( "Duplicate schedule" );
            }
            else
            {
                success = job.removeSchedule( schedule );
                if( !success )
                    output( "Non-existant schedule" );
            }

            return success;
        }

        @Override
        @Usage(name = "job property set",
               args = "<name> [secret] [environment|header|parameter|resource|variable] <property> <value>",
               description = "Set an environment variable on the specified job." )
        public void exitJobPropertySet(
            CommandsParser.JobPropertySetContext ctx )
        {
            if( wasError() )
                return;

            Job job = getJob( getName( ctx.uri() ) );
            if( job == null )
                return;

            Property property = new Property(
                ctx.propertyName().getText(), getString( ctx.token() ) );

            if( ctx.propertySecret() != null )
                property.setSecret( true );

            if( ctx.propertyType() != null )
                property.setType( Property.Type
                    .getType( ctx.propertyType().getText() ) );

            // Validation against JOB scope happens first. Its message, if any, stops the command
            // before the job is changed.
            String message = property.validate( Schema.Scope.JOB );
            if( message != null )
            {
                outputError( message );
                return;
            }

            // Property type rules: a SYSTEM property must have a schema in JOB scope. DEFAULT is
            // always accepted. Any other type must be one of the job's supported property types.
            Property.Type propertyType = property.getType();
            if( propertyType != Property.Type.SYSTEM )
            {
                if( (propertyType != Property.Type.DEFAULT)
                    && !job.getPropertyTypes().contains( propertyType ) )
                {
                    outputError( "%s jobs do not support %s properties",
                        job.getType().getLabel(),
                        property.getType().getLabel() );
                    return;
                }
            }
            else if( !property.getSchema().inScope( Schema.Scope.JOB ) )
            {
                outputError( "System property %s is not supported "
                    + "in jobs", property.getName() );
                return;
            }

            job.setProperty( property );

            command = new JobCommand( job, JobCommand.Action.UPDATE );
        }

        @Override
        @Usage(name = "job property delete",
               args = "<name> <property>",
               description = "Delete a property from the specified job." )
        public void exitJobPropertyDelete(
            CommandsParser.JobPropertyDeleteContext ctx )
        {
            if( wasError() )
                return;

            Job job = getJob( getName( ctx.uri() ) );
            if( job == null )
                return;

            job.removeProperty( ctx.propertyName().getText() );

            command = new JobCommand( job, JobCommand.Action.UPDATE );
        }

        @Override
        @Usage(name = "job property unset",
               args = "<name> <property>",
               description = "Unset an inherited property in the "
                   + "specified job" )
        public void exitJobPropertyUnset(
            CommandsParser.JobPropertyUnsetContext ctx )
        {
            if( wasError() )
                return;

            Job job = getJob( getName( ctx.uri() ) );
            if( job == null )
                return;

            String name = ctx.propertyName().getText();
            // Only a property the job inherits from a group can be unset. This keeps an UNSET
            // marker from being stored for a name that has no inherited value.
            if( !isGroupProperty( job.getName(), name ) )
            {
                outputError( "Property %s is not inherited by %s",
                    name, job.getName() );
                return;
            }

            // Unsetting is stored as a property of type UNSET with an empty value, not as a
            // removal.
            Property property = new Property( name, "" );
            property.setType( Property.Type.UNSET );

            if( !property.canUnset() )
            {
                outputError( "Cannot unset property" );
                return;
            }

            job.setProperty( property );
            command = new JobCommand( job, JobCommand.Action.UPDATE );
        }

        @Override
        @Usage(name = "job description",
               args = "<name> [<description>]",
               description = "Change the specified jobs description." )
        public void exitJobDescription(
            CommandsParser.JobDescriptionContext ctx )
        {
            if( wasError() )
                return;

            Job job = getJob( getName( ctx.uri() ) );
            if( job != null )
            {
                job.setDescription( getString( ctx.token() ) );

                command = new JobCommand( job, JobCommand.Action.UPDATE );
            }
        }

        @Override
        @Usages(value = {
            @Usage(name = "job start",
                   args = "<name> [confirm]",
                   description = "Start a job." ),
            @Usage(name = "job force start",
                   args = "<name>",
                   description = "Force start a job, even "
                       + "if its start conditions are not met." )
        })
        public void exitJobStart(
            CommandsParser.JobStartContext ctx )
        {
            if( wasError() )
                return;

            Name name = getName( ctx.uri() );
            // The interactive confirmation is skipped when the command includes "confirm". If
            // confirmation is declined, no command is produced.
            if( (ctx.confirm() == null)
                && !confirmJobAction( name, Job.Action.START ) )
                return;

            JobControl command = new JobControl( name, Job.Action.START );
            // Force is set only when the "force" keyword is present, so a plain start still has to
            // meet the start conditions.
            command.setForce( ctx.force() != null );

            this.command = command;
        }

        @Override
        @Usage(name = "job kill",
               args = "<name>",
               description = "Kill a running job." )
        public void exitJobKill(CommandsParser.JobKillContext ctx)
        {
            if( wasError() )
                return;

            Name name = getName( ctx.uri() );
            if( (ctx.confirm() == null)
                && !confirmJobAction( name, Job.Action.START ) )
                return;

            command = new JobControl( name, Job.Action.KILL );
        }

        @Override
        @Usages(value = {
            @Usage(name = "job enable",
                   args = "<name>",
                   description = "Enable a job." ),
            @Usage(name = "job disable",
                   args = "<name>",
                   description = "Disable a job." ),
            @Usage(name = "job bypass",
                   args = "<name>",
                   description = "Place a job into bypass mode." )
        })
        public void exitJobMode(
            CommandsParser.JobModeContext ctx )
        {
            if( wasError() )
                return;

            // The mode is taken from the first keyword of the command.
            Job.Mode mode = null;
            if( childEquals( ctx, 0, "enable" ) )
                mode = Job.Mode.ENABLED;
            else if( childEquals( ctx, 0, "disable" ) )
                mode = Job.Mode.DISABLED;
            else if( childEquals( ctx, 0, "bypass" ) )
                mode = Job.Mode.BYPASS;

            command = new JobControl( getName( ctx.uri() ), mode );
        }

        @Override
        @Usage(name = "job status",
               args = "[<status>] [<filter>]",
               description = "List the status of all jobs or a specific job.")
        public void exitJobStatus(CommandsParser.JobStatusContext ctx)
        {
            if( wasError() )
                return;

            JobStatusQuery query = new JobStatusQuery();

            if( ctx.status() != null )
                query.setStatusFilter( new Status.Filter(
                    getStrings( ctx.status() ) ) );

            // A path filter is also applied when a current group is set, even if no name was
            // given. The group then limits the query.
            if( (ctx.uri() != null) || currentGroupSet )
                query.setFilter( getPathFilter( ctx.uri() ) );

            // Summary output is used unless "full" was requested. This setting persists on the
            // executor for later output.
            summaryOutput = ctx.full() == null;

            command = query;
        }

        @Override
        @Usage(name = "job status subscribe",
               args = "[<status>] [<duration> (seconds|minutes|hours)]? [<filter>]",
               description = "Subscribe to updates for all or specific jobs, "
                   + "for all or a specific status, optionally for a "
                   + "specific duration." )
        public void exitJobStatusSubscribe(CommandsParser.JobStatusSubscribeContext ctx)
        {
            if( wasError() )
                return;

            // Only one subscription exists at a time. A new subscribe stops the running listener
            // and reuses it with the new settings.
            if( jobStatusListener == null )
                jobStatusListener = new JobStatusListener();
            else
                jobStatusListener.stop();
            
            if( ctx.status() != null )
                jobStatusListener.setStatusFilter( new Status.Filter(
                    getStrings( ctx.status() ) ) );

            long expiry;
            // With no duration, the subscription expires one minute from now. For example, "30
            // seconds" gives an expiry of now plus 30 seconds in milliseconds.
            if( ctx.NUMBER() != null )
            {
                long l = Long.parseLong( ctx.NUMBER().getText() );

                expiry = System.currentTimeMillis()
                    + Period.Unit.fromString(
                        ctx.secondsHours().getText() )
                        .getMilliseconds( l );
            }
            else
                expiry = System.currentTimeMillis()
                    + Period.Unit.MINUTE.getMilliseconds( 1 );

            jobStatusListener.setExpiry( expiry );
            // With no name given, the listener starts with a null filter.
            jobStatusListener.start( ctx.uri() != null
                ? getPathFilter( ctx.uri().getText() ) : null );
        }

        @Override
        @Usage(name = "job status unsubscribe",
               description = "Unsubscribe to job updates." )
        public void exitJobStatusUnsubscribe(
            CommandsParser.JobStatusUnsubscribeContext ctx )
        {
            if( wasError() )
                return;

            // Clearing the field means the next subscribe creates a fresh listener.
            if( jobStatusListener != null )
            {
                jobStatusListener.stop();
                jobStatusListener = null;
            }
        }
    }
}
