/*
 * Answers a diagnostic echo request entirely inside the constructor. init first collects the body
 * lines and query parameters. After that, getParameter lets a header or parameter override the
 * configured delay bounds and success rate. The request is then held for a random number of
 * seconds and may be failed at random with 404. Otherwise it gets a plain-text report of the
 * request line, the sorted headers and the body. Invalid override values are logged and the
 * configured default is kept.
 */
package com.melrelix.web;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Period;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.IntegerConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;

public class EchoRequest {

  static final Logger logger = LogUtils.getLogger(Servlet.class);

  private HttpServletRequest request;
  private int runMin;
  private int runMax;
  private int success;
  private Map<String, List<String>> parameters;
  private List<String> content;

  /**
   * Every outcome is written straight to the response, so the new instance carries no result for
   * its caller.
   */
  public EchoRequest(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    // default from configuration
    this.runMin = (Integer) Configs.get("echo_run_min");
    this.runMax = (Integer) Configs.get("echo_run_max");
    this.success = (Integer) Configs.get("echo_success");
    this.parameters = new HashMap<>();
    this.content = new ArrayList<>();
    // Must run before the first getParameter call, which reads the request and parameter map this
    // fills.
    init(request);
    String param;
    // override using parameters
    param = getParameter("echo_run_min");
    if (param != null) {
      try {
        this.runMin = (Integer) ((IntegerConfig) Configs.getConfig("echo_run_min")).set(param).getValue();
      } catch (IllegalArgumentException e) {
        Localise.logWarn(logger, "Invalid value (%2$s) for %1$s using default (%3$d)",
            "echo_run_min",
            param,
            this.runMin);
      }
    }
    param = getParameter("echo_run_max");
    if (param != null) {
      try {
        this.runMax = (Integer) ((IntegerConfig) Configs.getConfig("echo_run_max")).set(param).getValue();
      } catch (IllegalArgumentException e) {
        Localise.logWarn(logger, "Invalid value (%2$s) for %1$s using default (%3$d)",
            "echo_run_max",
            param,
            this.runMax);
      }
    }
    // Keeps the range well formed: with min 5 and max 2, both become 5, giving a fixed 5 second
    // delay.
    if (this.runMin > this.runMax) {
      this.runMax = this.runMin;
    }
    // A maximum of 0 or less skips the wait entirely.
    if (this.runMax > 0) {
      // Truncation keeps the delay below runMax unless the two are equal: min 2 and max 5 give 2,
      // 3 or 4 seconds.
      final int delay = this.runMin + (int) (Math.random() * (this.runMax - this.runMin));
      try {
        Thread.sleep(Period.Unit.SECOND.getMilliseconds(delay));
      } catch (InterruptedException e) {
        // An interrupt only ends the wait early; the echo still goes ahead.
        Localise.logError(logger, e, "echo sleep (%1$d) unexpectedly interrupted", delay);
      }
    }
    param = getParameter("echo_success");
    if (param != null) {
      try {
        this.success = (Integer) ((IntegerConfig) Configs.getConfig("echo_success")).set(param).getValue();
      } catch (IllegalArgumentException e) {
        Localise.logWarn(logger, "Invalid value (%2$s) for %1$s using default (%3$d)",
            "echo_success",
            param,
            this.success);
      }
    }
    if (this.success < 100) {
      // check runs from 0 to 99, and the request fails when check exceeds success, so success 90
      // fails for 91 to 99, nine chances in a hundred.
      final int check = (int) (Math.random() * 100);
      if (check > this.success) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND, Localise.format("Not found - random failure"));
        return;
      }
    }
    StringBuilder sb = new StringBuilder();
    // formatted request
    param = Localise.format("Request");
    sb.append(param).append("\n");
    sb.append(StringUtils.fill('-', param.length())).append("\n");
    // An echo_url header replaces the reported URL and is dropped from the header list below.
    param = request.getHeader("echo_url");
    sb.append(String.format("  %s %s",
        request.getMethod(),
        param != null ? param : request.getRequestURL()));
    // query string
    param = request.getQueryString();
    if (!StringUtils.isNullOrEmpty(param)) {
      sb.append("?").append(param);
    }
    sb.append("\n");
    sb.append("\n");
    // formatted headers
    param = Localise.format("Header");
    sb.append(param).append("\n");
    sb.append(StringUtils.fill('-', param.length())).append("\n");
    final List<String> names = Collections.list(request.getHeaderNames());
    names.remove("echo_url");
    Collections.sort(names);
    for (String name : names) {
      sb.append(String.format("  %s = %s\n", name, request.getHeader(name)));
    }
    sb.append("\n");
    // content
    param = Localise.format("Content");
    sb.append(param).append("\n");
    sb.append(StringUtils.fill('-', param.length())).append("\n");
    for (String line : content) {
      sb.append("  ").append(line).append("\n");
    }
    sb.append("\n");
    response.setContentType("text/plain");
    response.setContentLength(sb.length());
    response.getWriter().write(sb.toString());
  }

  /**
   * For POST, the first body line is kept as content and also parsed as the parameter string;
   * other methods parse the URL query string instead. Pairs without "=" or with an empty name are
   * skipped. Repeated names keep every value in order, so "a=1&a=2&=x&b" yields only a with [1,
   * 2]. All remaining body lines are appended trimmed.
   */
  private void init(HttpServletRequest request) throws IOException {
    this.request = request;
    BufferedReader in = request.getReader();
    String query = null;
    if (request.getMethod().equals("POST")) {
      String line = in.readLine();
      if (line != null) {
        content.add(line);
        query = line.trim();
      }
    } else {
      query = request.getQueryString();
    }
    if (!StringUtils.isNullOrEmpty(query)) {
      for (String pair : query.split("&")) {
        int i = pair.indexOf("=");
        if (i >= 1) {
          final String name = URLDecoder.decode(pair.substring(0, i), "UTF-8");
          final String value = URLDecoder.decode(pair.substring(++i), "UTF-8");
          List<String> values = parameters.get(name);
          if (values == null) {
            values = new ArrayList<>();
            parameters.put(name, values);
          }
          values.add(value);
        }
      }
    }
    String next;
    while ((next = in.readLine()) != null) {
      content.add(next.trim());
    }
  }

  /**
   * A request header wins over a parsed parameter of the same name, and among repeated parameters
   * the first value is used.
   */
  private String getParameter(String name) {
    String value = request.getHeader(name);
    if (value == null) {
      List<String> values = parameters.get(name);
      if (values != null) {
        value = values.get(0);
      }
    }
    return value;
  }

}
