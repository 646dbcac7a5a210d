/*
 * Resolves a domain's SIP service to socket addresses. It prepends the protocol's SRV prefix to
 * the domain and runs an SRV lookup, then an A lookup for each SRV record, pairing each IPv4
 * address with that record's port. Addresses that match a blacklist entry are dropped. Any
 * exception yields an empty list, and a resolve slower than the warning threshold is logged.
 */
package se.valtatix.android.otg.utils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Type;

public final class DNSHelper
{
	public static enum Protocol
	{
		SIP_D2U("_sip._udp."),
		SIP_D2T("_sip._tcp.");

		/**
		 * Label put in front of the domain, so SIP_D2T with "example.org" queries
		 * "_sip._tcp.example.org".
		 */
		private final String mPrefix;

		Protocol(String prefix)
		{
			mPrefix = prefix;
		}
	}

	private static final Logger LOG = LoggerFactory.getLogger(DNSHelper.class);

	/**
	 * Milliseconds; any resolve that takes longer, whether it succeeded or failed, logs a warning
	 * from the finally block.
	 */
	private static final long WARN_DNS_DURATION = 50;

	public static List<InetSocketAddress> resolveSRV(String domain, Protocol protocol, String... blacklists)
	{
		if (domain == null)
			throw new IllegalArgumentException("Domain must not be null");
		if (protocol == null)
			throw new IllegalArgumentException("Protocol must not be null");

		String lookupDomain = protocol.mPrefix + domain;

		List<InetSocketAddress> res = new ArrayList<>();
		long start = System.currentTimeMillis();
		try
		{
			Lookup lookup = new Lookup(lookupDomain, Type.SRV);
			Record[] records = lookup.run();
			// A lookup that is not successful only logs its result code and error text, so the
			// caller gets an empty list.
			if (lookup.getResult() == Lookup.SUCCESSFUL)
			{
				// Results keep the order the SRV lookup returned; priority and weight are only
				// logged and never affect ordering.
				for (Record record : records)
				{
					SRVRecord srv = (SRVRecord) record;
					LOG.debug("\tserver=" + srv.getAdditionalName() + ", port=" + srv.getPort() + ", target=" + srv.getTarget().toString() + ", priority=" + srv.getPriority() + ", weight=" + srv.getWeight());
					// The address lookup uses the record's additional name, and a null result adds
					// nothing for this record.
					Record[] aRecords = new Lookup(srv.getAdditionalName(), Type.A).run();
					if (aRecords != null)
					{
						for (Record addressRecord : aRecords)
						{
							ARecord aRecord = (ARecord) addressRecord;
							LOG.debug("\t\tIP=" + aRecord.getAddress().getHostAddress());
							boolean blacklisted = false;
							// Compares exact dotted-address strings and stops at the first hit;
							// with no blacklist arguments every address is kept.
							for (int i = 0; !blacklisted && i < blacklists.length; i++)
							{
								String entry = blacklists[i];
								if (entry.equals(aRecord.getAddress().getHostAddress()))
									blacklisted = true;
							}
							if (!blacklisted)
								res.add(new InetSocketAddress(aRecord.getAddress(), srv.getPort()));
							else
								LOG.info("Found IP " + aRecord.getAddress().getHostAddress() + " but it was blacklisted");
						}
					}
				}
			}
			else
			{
				LOG.debug("Error ocurred (" + lookup.getResult() + " => " + lookup.getErrorString() + ")");
			}
		}
		catch (Exception e)
		{
			// Drops addresses already gathered, so a failure part way through returns an empty
			// list rather than a partial one.
			res.clear();
			LOG.error("When trying to find SIP service of " + protocol + " for '" + lookupDomain + "': " + e, e);
		}
		finally
		{
			long stop = System.currentTimeMillis();
			if (stop - start > WARN_DNS_DURATION)
				LOG.warn("It took " + (stop - start) + " ms to resolve SRV records on '" + lookupDomain + "'");
		}
		// Callers get a read-only view and cannot change the result.
		return Collections.unmodifiableList(res);
	}
}
