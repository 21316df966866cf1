package com.jalvomex.nadadering.mobilelegends.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the radio station and the podcast host, which can't be reached from here. It
 * serves, on this machine:
 * <ul>
 * <li>/live: the live stream's audio, and /live/7.html its SHOUTCAST status page, counting the
 * listeners connected to /live now, at the peak, and by distinct address;</li>
 * <li>/files/NAME.wav: a remote audio file;</li>
 * <li>/podcast/feed.xml: an RSS feed of two episodes, /podcast/episode1.wav and episode2.wav.</li>
 * </ul>
 * The audio is a short generated tone (WAV). The app finds the server through R.string.media_server.
 */
public final class MediaServer {
  public static final int MAX_LISTENERS = 100;
  public static final int BITRATE = 128;
  public static final String SONG_TITLE = "Morning Tone";

  private final HttpServer server;
  private final AtomicInteger currentListeners = new AtomicInteger();
  private final AtomicInteger peakListeners = new AtomicInteger();
  private final Set<String> uniqueListeners = new HashSet<>();
  private volatile boolean online = true;

  public MediaServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        try {
          serve(exchange);
        } finally {
          exchange.close();
        }
      }
    });
  }

  public MediaServer start() {
    server.start();
    return this;
  }

  public void stop() {
    server.stop(0);
  }

  /** The port it listens on (useful when it was created with port 0). */
  public int getPort() {
    return server.getAddress().getPort();
  }

  /** Takes the station off the air: its status page then reports it offline. */
  public void setOnline(boolean online) {
    this.online = online;
  }

  private void serve(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (path.equals("/live/7.html")) {
      int unique;
      synchronized (uniqueListeners) {
        unique = uniqueListeners.size();
      }
      String body = "<html><body>" + currentListeners.get() + "," + (online ? 1 : 0) + ","
          + peakListeners.get() + "," + MAX_LISTENERS + "," + unique + "," + BITRATE + ","
          + SONG_TITLE + "</body></html>";
      send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
    } else if (path.equals("/live")) {
      int now = currentListeners.incrementAndGet();
      peakListeners.accumulateAndGet(now, Math::max);
      synchronized (uniqueListeners) {
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
      }
      try {
        // The live audio here ends after four seconds of tone, unlike a real station's stream,
        // which keeps sending while the listener stays connected; so a client counts as a current
        // listener only while those four seconds are being sent.
        send(exchange, 200, "audio/wav", tone(440, 4));
      } finally {
        currentListeners.decrementAndGet();
      }
    } else if (path.startsWith("/files/") && path.endsWith(".wav")) {
      send(exchange, 200, "audio/wav", tone(523, 2));
    } else if (path.equals("/podcast/feed.xml")) {
      send(exchange, 200, "application/rss+xml", feed(exchange).getBytes(StandardCharsets.UTF_8));
    } else if (path.matches("/podcast/episode[12]\\.wav")) {
      send(exchange, 200, "audio/wav", tone(path.contains("1") ? 330 : 392, 3));
    } else {
      send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
    }
  }

  private String feed(HttpExchange exchange) {
    String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
        + "<title>Mobile Legends Talk</title><description>Two episodes</description>");
    String[][] episodes = {
        {"1", "Episode 1: Heroes", "The heroes of the season", "Mon, 07 Dec 2026 10:00:00 GMT"},
        {"2", "Episode 2: Items", "What to build and when", "Mon, 14 Dec 2026 10:00:00 GMT"}};
    for (String[] episode : episodes) {
      xml.append("<item><title>").append(episode[1]).append("</title><description>").append(episode[2])
          .append("</description><pubDate>").append(episode[3]).append("</pubDate><enclosure url=\"")
          .append(base).append("/podcast/episode").append(episode[0]).append(".wav\" type=\"audio/wav\"/></item>");
    }
    return xml.append("</channel></rss>").toString();
  }

  private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    if ("HEAD".equals(exchange.getRequestMethod())) {
      exchange.sendResponseHeaders(code, -1);
      return;
    }
    exchange.sendResponseHeaders(code, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.flush();
  }

  /** A mono 8 kHz 8-bit WAV of a sine tone. */
  public static byte[] tone(int hertz, int seconds) {
    int rate = 8000;
    int samples = rate * seconds;
    ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
    writeAscii(out, "RIFF");
    writeInt(out, 36 + samples);
    writeAscii(out, "WAVEfmt ");
    writeInt(out, 16);
    writeShort(out, 1);
    writeShort(out, 1);
    writeInt(out, rate);
    writeInt(out, rate);
    writeShort(out, 1);
    writeShort(out, 8);
    writeAscii(out, "data");
    writeInt(out, samples);
    for (int i = 0; i < samples; i++) {
      out.write((int) (128 + 60 * Math.sin(2 * Math.PI * hertz * i / rate)));
    }
    return out.toByteArray();
  }

  private static void writeAscii(ByteArrayOutputStream out, String text) {
    out.write(text.getBytes(StandardCharsets.US_ASCII), 0, text.length());
  }

  private static void writeInt(ByteArrayOutputStream out, int value) {
    writeShort(out, value & 0xFFFF);
    writeShort(out, value >>> 16);
  }

  private static void writeShort(ByteArrayOutputStream out, int value) {
    out.write(value & 0xFF);
    out.write((value >>> 8) & 0xFF);
  }

  /** Runs the server on the port given, 8765 by default, until the process is stopped. */
  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
    new MediaServer(port).start();
    System.out.println("Media server on http://localhost:" + port);
  }

}
