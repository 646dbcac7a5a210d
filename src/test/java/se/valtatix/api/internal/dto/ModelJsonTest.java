/*
 * Checks the JSON mapping of the directory model with the ObjectMapper from JacksonConfigurator,
 * along with the number parsing, validation and month conversion in the shared utility classes.
 * directoryRoundTrip writes a DirectoryDTO that holds a contact, a refer embedding the same
 * contact and a queue subtype. It asserts on the raw JSON, then reads it back and compares it
 * field by field.
 */
package se.valtatix.api.internal.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

import se.valtatix.android.otg.api.JacksonConfigurator;
import se.valtatix.api.internal.PhoneNumberUtils;
import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.api.internal.entity.QueueEntityKey;
import se.valtatix.api.internal.entity.ReferEntityKey;
import se.valtatix.commons.exceptions.MonthOutOfBoundsException;
import se.valtatix.commons.util.DateUtils;
import se.valtatix.commons.util.ValidationUtils;

/**
 * Fails when the JSON model or a commons rule breaks. Uses the mapper the app's REST client uses.
 */
public class ModelJsonTest {

	/**
	 * The mapper configured for DirectoryDTO, shared by the JSON test.
	 */
	private final ObjectMapper mapper = new JacksonConfigurator().getContext(DirectoryDTO.class);

	@Test
	public void directoryRoundTrip() throws Exception {
		ContactDTO contact = new ContactDTO();
		contact.setKey(new ContactEntityKey(7));
		contact.setType(ContactDTO.ContactDTOType.shared);
		contact.setFirstName("Anna");
		contact.setLastUpdate(new Date(1600000000123L));
		contact.setFixed(Utilities.number("+4681234567"));

		ReferDTO refer = new ReferDTO();
		refer.setKey(new ReferEntityKey(3));
		refer.setContact(contact);
		refer.setReferState(ReferDTO.ReferState.UNAVAILABLE);

		MultitenantQueueDTO queue = new MultitenantQueueDTO();
		queue.setKey(new QueueEntityKey(5));

		DirectoryDTO directory = new DirectoryDTO();
		directory.setContacts(Arrays.asList(contact));
		directory.setRefers(Arrays.asList(refer));
		directory.setQueues(Arrays.<QueueDTO>asList(queue));

		String json = mapper.writeValueAsString(directory);
		// Entity keys serialize as prefixed strings, so ContactEntityKey(7) becomes contact-7, and
		// enum values are written by name.
		assertTrue(json, json.contains("\"key\":\"contact-7\"") && json.contains("\"type\":\"shared\""));
		// The queue list is declared as QueueDTO, so the subtype name is written out; reading the
		// JSON uses it to rebuild a MultitenantQueueDTO.
		assertTrue(json, json.contains("\"DTOSubtype\":\"MultitenantQueueDTO\""));

		DirectoryDTO read = mapper.readValue(json, DirectoryDTO.class);
		ContactDTO readContact = read.getContacts().get(0);
		assertEquals(new ContactEntityKey(7), readContact.getKey());
		assertEquals(ContactDTO.ContactDTOType.shared, readContact.getType());
		assertEquals("Anna", readContact.getFirstName());
		// The date survives the round trip to the millisecond.
		assertEquals(1600000000123L, readContact.getLastUpdate().getTime());
		assertEquals("+4681234567", readContact.getFixed().getNumber());
		ReferDTO readRefer = read.getRefers().get(0);
		assertEquals(new ReferEntityKey(3), readRefer.getKey());
		assertEquals(ReferDTO.ReferState.UNAVAILABLE, readRefer.getReferState());
		assertEquals("Anna", readRefer.getContact().getFirstName());
		assertTrue(read.getQueues().get(0) instanceof MultitenantQueueDTO);
		assertEquals(new QueueEntityKey(5), read.getQueues().get(0).getKey());
	}

	@Test
	public void numberRules() {
		// A number with the 0047 prefix passes the Norwegian A-number rule; the 070 number does
		// not.
		assertTrue(ValidationUtils.validNorwegianAnumber("004791234567"));
		assertFalse(ValidationUtils.validNorwegianAnumber("0701234567"));

		// With region se, separators are dropped and the number is normalized to E.164 as
		// +46701234567, while the national form keeps the leading 0.
		PhoneNumberUtils.ValtatixNumber number = new PhoneNumberUtils.ValtatixNumber("070-123 45 67", "se");
		assertEquals(PhoneNumberUtils.ValtatixNumber.NumberType.E164, number.getNumberType());
		assertEquals("+46701234567", number.getNumber());
		assertEquals("0701234567", number.getNationalNumber());
		// Without a region a national number gets MISSING_CONTEXT, and a star-and-hash code gets
		// FUNCTION.
		assertEquals(PhoneNumberUtils.ValtatixNumber.NumberType.MISSING_CONTEXT, new PhoneNumberUtils.ValtatixNumber("0701234567", null).getNumberType());
		assertEquals(PhoneNumberUtils.ValtatixNumber.NumberType.FUNCTION, new PhoneNumberUtils.ValtatixNumber("*21*0701234567#", "se").getNumberType());
	}

	@Test(expected = MonthOutOfBoundsException.class)
	public void monthOutOfBounds() {
		// 12 is outside the range monthIntToString accepts, so it throws.
		DateUtils.monthIntToString(12);
	}

	private static class Utilities {
		/**
		 * Builds a NumberDTO marked as E164, so the caller must pass a number already in that
		 * form.
		 */
		static NumberDTO number(String number) {
			NumberDTO dto = new NumberDTO();
			dto.setNumber(number);
			dto.setType(NumberDTO.NumberType.E164);
			return dto;
		}
	}
}
