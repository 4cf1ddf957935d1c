package com.obvelin.huawei.ddrtraining.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/**
 * The local subnet mask is that of the local host's own address.
 */
public class IPUtilsTest {

	/** Here the host name resolves to 127.0.0.1, and its interface lo lists ::1/128 before 127.0.0.1/8. */
	@Test
	public void localSubnetMaskIsTheMaskOfTheLocalHostAddress() throws Exception {
		assumeTrue("127.0.0.1".equals(InetAddress.getLocalHost().getHostAddress()));
		assertEquals("255.0.0.0", IPUtils.getLocalSubnetMask());
	}
}
