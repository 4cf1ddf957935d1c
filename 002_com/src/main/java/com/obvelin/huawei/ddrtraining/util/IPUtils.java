package com.obvelin.huawei.ddrtraining.util;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

public class IPUtils {
  static final String DOT = ".";

  /**
   * First octet of every generated MAC; generatorMAC appends five random octets after it.
   */
  static String MAC_START = "00";

  static String MAC_SEPARATOR = ":";

  /**
   * Returns null when the local host cannot be resolved, so callers must check for it.
   */
  public static InetAddress getLocalHost() {
    try {
      return InetAddress.getLocalHost();
    } catch (UnknownHostException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static String getLocalHostAddress() {
    try {
      return InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException e) {
      e.printStackTrace();
    }
    return "127.0.0.1";
  }

  /**
   * Finds the interface that owns the local host address and returns the prefix length of that
   * exact address. A result of 0 means no interface matched or a lookup failed, and
   * getLocalSubnetMask renders it as 0.0.0.0.
   */
  public static short getLocalNetPrefix() {
    try {
      InetAddress inetAddress = InetAddress.getLocalHost();
      NetworkInterface ni = NetworkInterface.getByInetAddress(inetAddress);
      if (null == ni) {
        return 0;
      }
      for (Iterator<InterfaceAddress> iterator = ni.getInterfaceAddresses()
          .iterator(); iterator.hasNext();) {
        InterfaceAddress address = iterator.next();
        if (address.getAddress().equals(inetAddress)) {
          return address.getNetworkPrefixLength();
        }
      }
    } catch (UnknownHostException e) {
      e.printStackTrace();
    } catch (SocketException e) {
      e.printStackTrace();
    }
    return 0;
  }

  public static String getLocalSubnetMask() {
    return getLocalSubnetMask(getLocalNetPrefix());
  }

  private static String getLocalSubnetMask(int netPrefix) {
    int shiftby = netPrefix == 0 ? 0 : 0x80000000;
    for (int i = netPrefix - 1; i > 0; i--) {
      shiftby = shiftby >> 1;
    }
    StringBuilder maskString = new StringBuilder(Integer
        .toString((shiftby >> 24) & 0xff)).append(DOT).append(
        Integer.toString((shiftby >> 16) & 0xff)).append(DOT).append(
        Integer.toString((shiftby >> 8) & 0xff)).append(DOT).append(
        Integer.toString(shiftby & 0xff));
    return maskString.toString();
  }

  /**
   * If a SocketException occurs partway through the scan, the addresses gathered so far are
   * returned, possibly an empty list.
   */
  private static List<String> getAllIPs() {
    List<String> result = new ArrayList<String>();
    try {
      Enumeration<NetworkInterface> networkInterfaces = NetworkInterface
          .getNetworkInterfaces();

      NetworkInterface net = null;
      while (networkInterfaces.hasMoreElements()) {
        net = networkInterfaces.nextElement();
        Enumeration<InetAddress> inetAddresses = net.getInetAddresses();
        while (inetAddresses.hasMoreElements()) {
          InetAddress addr = inetAddresses.nextElement();
          result.add(addr.getHostAddress());
        }
      }
    } catch (SocketException e) {
      e.printStackTrace();
    }
    return result;
  }

  public static String[] getServerIps() {
    List<String> allIPs = getAllIPs();
    List<String> ipv4 = new ArrayList<String>();
    for (String ip : allIPs) {
      // A colon marks IPv6 text and 127.* is loopback, so only non-loopback IPv4 addresses remain.
      if (ip.indexOf(":") != -1) {
        continue;
      }
      if (ip.startsWith("127.")) {
        continue;
      }
      ipv4.add(ip);
    }
    return ipv4.toArray(new String[ipv4.size()]);
  }

  public static boolean isOnTheSameNet(String ip1, String ip2) {
    StringTokenizer stringTokenizer1 = new StringTokenizer(ip1, DOT);
    int tokenCount = stringTokenizer1.countTokens();
    if (tokenCount != 4) {
      return false;
    }
    StringTokenizer stringTokenizer2 = new StringTokenizer(ip2, DOT);
    tokenCount = stringTokenizer2.countTokens();
    if (tokenCount != 4) {
      return false;
    }
    Object obj1, obj2;
    for (int i = 0; i < 2; i++) {
      if (!stringTokenizer1.hasMoreElements()
          || !stringTokenizer2.hasMoreElements()) {
        return false;
      }
      obj1 = stringTokenizer1.nextElement();
      obj2 = stringTokenizer2.nextElement();
      if (!obj1.equals(obj2)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Draws values from 0 to 255 until one falls in 48-57 ('0'-'9') or 97-102 ('a'-'f'), giving one
   * lowercase hex digit. Only 16 of the 256 values succeed.
   */
  private static char generatorChar(Random random) {
    int charAsciiCode = -1;
    while (charAsciiCode == -1) {
      charAsciiCode = random.nextInt(256);
      if ((charAsciiCode >= 48 && charAsciiCode <= 57)
          || (charAsciiCode >= 97 && charAsciiCode <= 102)) {
        break;
      }
      charAsciiCode = -1;
    }
    return (char) charAsciiCode;
  }

  /**
   * Accepts exactly six colon-separated two-character tokens that parse as hexadecimal, for
   * example 00:1a:2b:3c:4d:5e.
   */
  public static boolean isValidMac(String mac) {
    if (mac == null || mac.length() == 0) {
      return false;
    }
    StringTokenizer stringTokenizer = new StringTokenizer(mac, MAC_SEPARATOR);
    int count = stringTokenizer.countTokens();
    if (count != 6) {
      return false;
    }
    String token = null;
    while (stringTokenizer.hasMoreElements()) {
      token = stringTokenizer.nextToken();
      if (token.length() != 2) {
        return false;
      }
      try {
        Integer.parseInt(token, 16);
      } catch (NumberFormatException nf) {
        return false;
      }
    }
    return true;
  }

  /**
   * Produces "00" plus five random ":xx" groups, 17 characters in all, in the form isValidMac
   * checks.
   */
  public static String generatorMAC() {
    Random random = new Random();
    StringBuilder macBuilder = new StringBuilder(MAC_START);
    for (int i = 0; i < 5; i++) {
      macBuilder.append(MAC_SEPARATOR);
      macBuilder.append(generatorChar(random));
      macBuilder.append(generatorChar(random));
    }
    return macBuilder.toString();
  }

  public static boolean isValidIP(String ipAddr) {
    if (isBlank(ipAddr)) {
      return false;
    }
    StringTokenizer stringTokenizer = new StringTokenizer(ipAddr, DOT);
    int tokenCount = stringTokenizer.countTokens();
    if (tokenCount != 4) {
      return false;
    }
    // StringTokenizer skips empty tokens, so 1..2.3.4 still counts four parts; these checks reject
    // such stray dots.
    if (ipAddr.charAt(ipAddr.length() - 1) == '.' || ipAddr.charAt(0) == '.'
        || ipAddr.contains(DOT + DOT)) {
      return false;
    }
    for (int i = 0; i < tokenCount; i++) {
      if (stringTokenizer.hasMoreElements()) {
        Object obj = stringTokenizer.nextElement();
        if (!(obj instanceof String)) {
          return false;
        }
        try {
          int v = Integer.parseInt((String) obj);
          if ((v < 0) || (v > 255)) {
            return false;
          }
        } catch (Exception e) {
          return false;
        }
      }
    }
    return true;
  }

  public static boolean isBlank(String ipAddr) {
    if (ipAddr == null || ipAddr.trim().length() == 0) {
      return true;
    } else {
      return "0.0.0.0".equals(ipAddr);
    }
  }
}
