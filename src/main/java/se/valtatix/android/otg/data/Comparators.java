/*
 * Supplies comparators for sorting the app's list items. NEWEST_FIRST orders Listable items by
 * time, and the SortMode enum holds one comparator per sort choice for referrals, queues and
 * conferences, for extensions and for contacts. Each comparator first unwraps the Listable
 * wrappers it knows into their DTOs. It then orders by a name or a number, placing entries with
 * missing data at a fixed end. The enum can compare directly or hand out its comparator for a sort
 * call, and items whose keys are equal compare as 0.
 */
package se.valtatix.android.otg.data;

import java.util.Comparator;

import se.valtatix.api.internal.dto.ConferenceDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.NumberDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.ReferDTO;

public class Comparators {

    /** Orders list items by their time, newest first; items with equal time keep their order in a stable sort. */
    public static final Comparator<Listable<?>> NEWEST_FIRST = new Comparator<Listable<?>>() {
        @Override
        public int compare(Listable<?> a, Listable<?> b) {
            // The arguments are swapped so the larger time comes first. Long.compare avoids the
            // overflow that subtracting two long times into an int could give. For times a=100 and
            // b=200 it returns Long.compare(200, 100) = 1, so the item with time 200 is placed
            // first.
            return Long.compare(b.getTime(), a.getTime());
        }
    };

    /**
     * Each constant wraps one comparator over raw objects. The constructor stores it, and compare
     * and getComparator both use that single instance, so the constants carry no other state.
     */
    public enum SortMode {
        PBXSORT_NAME(new Comparator<Object>() {

            // Orders referrals and conferences by name and queues by description. Entries whose
            // text is null come first, then objects of any other type, which have no text to
            // compare, then the rest by String.compareTo. That comparison is case-sensitive, so
            // "Zebra" sorts before "apple" because 'Z' is 90 and 'a' is 97.
            @Override public int compare(Object o1, Object o2) {
                // Unwrapping first lets the same checks work whether the list holds Listable
                // wrappers or bare DTOs; any other object is left as it is.
                if (o1 instanceof Listable.QueueListable) {
                    Listable.QueueListable qL = (Listable.QueueListable) o1;
                    o1 = qL.getData();
                }
                else if (o1 instanceof Listable.ReferListable) {
                    Listable.ReferListable rL = (Listable.ReferListable) o1;
                    o1 = rL.getData();
                }
                else if (o1 instanceof Listable.ConferenceListable) {
                    Listable.ConferenceListable cL = (Listable.ConferenceListable) o1;
                    o1 = cL.getData();
                }

                if (o2 instanceof Listable.QueueListable) {
                    Listable.QueueListable qL = (Listable.QueueListable) o2;
                    o2 = qL.getData();
                }
                else if (o2 instanceof Listable.ReferListable) {
                    Listable.ReferListable rL = (Listable.ReferListable) o2;
                    o2 = rL.getData();
                }
                else if (o2 instanceof Listable.ConferenceListable) {
                    Listable.ConferenceListable cL = (Listable.ConferenceListable) o2;
                    o2 = cL.getData();
                }


                // retval stays 0 when neither side yields text and neither is an entry with null
                // text, for example two objects of an unrelated type.
                int retval = 0;
                String name1 = null;
                String name2 = null;
                // A referral with no name sorts first right away, unless o2 also lacks its text,
                // in which case the two compare as equal.
                if ((o1 instanceof ReferDTO) && ((ReferDTO) o1).getName() == null) {
                    retval = lacksText(o2, true) ? 0 : -1;
                }
                else {
                    // Each check matches only its own type, so at most one of the three
                    // assignments to name1 takes effect for a given o1.
                    if ((o1 instanceof ReferDTO)) {
                        name1 = ((ReferDTO) o1).getName();
                    }
                    if ((o1 instanceof QueueDTO) && ((QueueDTO) o1).getDescription() == null) {
                        retval = lacksText(o2, true) ? 0 : -1;
                    }
                    else {
                        if ((o1 instanceof QueueDTO)) {
                            name1 = ((QueueDTO) o1).getDescription();
                        }

                        if ((o1 instanceof ConferenceDTO) && ((ConferenceDTO) o1).getName() == null) {
                            retval = lacksText(o2, true) ? 0 : -1;
                        }
                        else {
                            if ((o1 instanceof ConferenceDTO)) {
                                name1 = ((ConferenceDTO) o1).getName();
                            }

                            // Reaching the o2 checks means o1 has text or is of another type, so
                            // an o2 with null text goes first and the result is 1.
                            if ((o2 instanceof ReferDTO) && ((ReferDTO) o2).getName() == null) {
                                retval = 1;
                            }
                            else {
                                if ((o2 instanceof ReferDTO)) {
                                    name2 = ((ReferDTO) o2).getName();
                                }
                                if ((o2 instanceof QueueDTO) && ((QueueDTO) o2).getDescription() == null) {
                                    retval = 1;
                                }
                                else {
                                    if ((o2 instanceof QueueDTO)) {
                                        name2 = ((QueueDTO) o2).getDescription();
                                    }
                                    // Like the two checks above, a conference o2 with no name
                                    // gives 1 here, so o1 is placed after it.
                                    if ((o2 instanceof ConferenceDTO) && ((ConferenceDTO) o2).getName() == null) {
                                        retval = 1;
                                    }
                                    else {
                                        if ((o2 instanceof ConferenceDTO)) {
                                            name2 = ((ConferenceDTO) o2).getName();
                                        }

                                        // Example: a queue described "Support" against a referral
                                        // named "Sales" gives "Support".compareTo("Sales"), which
                                        // is positive since 'u' follows 'a', so the referral is
                                        // placed first.
                                        if (name1 != null && name2 != null) {
                                            retval = name1.compareTo(name2);
                                        }
                                        else if (name1 == null && name2 != null) {
                                            retval = -1;
                                        }
                                        else if (name1 != null && name2 == null) {
                                            retval = 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                return retval;
            }
        }), PBXSORT_NUMBER(new Comparator<Object>() {

            // Orders referrals and queues by the fixed number of their contact. As in
            // PBXSORT_NAME, referrals with a null name and queues with a null description come
            // first, whatever their number. A conference is unwrapped but has no number branch, so
            // it counts as having no number. Entries without a number then precede numbered ones,
            // which are ordered by the compareTo of the values getNumber returns.
            @Override public int compare(Object o1, Object o2) {
                if (o1 instanceof Listable.QueueListable) {
                    Listable.QueueListable qL = (Listable.QueueListable) o1;
                    o1 = qL.getData();
                }
                else if (o1 instanceof Listable.ReferListable) {
                    Listable.ReferListable rL = (Listable.ReferListable) o1;
                    o1 = rL.getData();
                }
                else if (o1 instanceof Listable.ConferenceListable) {
                    Listable.ConferenceListable cL = (Listable.ConferenceListable) o1;
                    o1 = cL.getData();
                }

                if (o2 instanceof Listable.QueueListable) {
                    Listable.QueueListable qL = (Listable.QueueListable) o2;
                    o2 = qL.getData();
                }
                else if (o2 instanceof Listable.ReferListable) {
                    Listable.ReferListable rL = (Listable.ReferListable) o2;
                    o2 = rL.getData();
                }
                else if (o2 instanceof Listable.ConferenceListable) {
                    Listable.ConferenceListable cL = (Listable.ConferenceListable) o2;
                    o2 = cL.getData();
                }

                int retval = 0;
                NumberDTO number1 = null;
                NumberDTO number2 = null;
                if ((o1 instanceof ReferDTO) && ((ReferDTO) o1).getName() == null) {
                    // Conferences are not checked for missing text in this mode, so an unnamed
                    // referral against an unnamed conference gives -1 rather than 0.
                    retval = lacksText(o2, false) ? 0 : -1;
                }
                else {
                    if ((o1 instanceof ReferDTO)) {

                        // A referral without a contact has no number, so it falls into the
                        // missing-number case below.
                        if (((ReferDTO) o1).getContact() == null) {
                            number1 = null;
                        }
                        else {
                            number1 = ((ReferDTO) o1).getContact().getFixed();
                        }
                    }
                    if ((o1 instanceof QueueDTO) && ((QueueDTO) o1).getDescription() == null) {
                        retval = lacksText(o2, false) ? 0 : -1;
                    }
                    else {
                        if ((o1 instanceof QueueDTO)) {

                            if (((QueueDTO) o1).getContact() == null) {
                                number1 = null;
                            }
                            else {
                                number1 = ((QueueDTO) o1).getContact().getFixed();
                            }
                        }
                        if ((o2 instanceof ReferDTO) && ((ReferDTO) o2).getName() == null) {
                            retval = 1;
                        }
                        else {
                            if ((o2 instanceof ReferDTO)) {
                                if (((ReferDTO) o2).getContact() == null) {
                                    number2 = null;
                                }
                                else {
                                    number2 = ((ReferDTO) o2).getContact().getFixed();
                                }
                            }
                            if ((o2 instanceof QueueDTO) && ((QueueDTO) o2).getDescription() == null) {
                                retval = 1;
                            }
                            else {
                                if ((o2 instanceof QueueDTO)) {
                                    if (((QueueDTO) o2).getContact() == null) {
                                        number2 = null;
                                    }
                                    else {
                                        number2 = ((QueueDTO) o2).getContact().getFixed();
                                    }
                                }
                                if (number1 != null && number2 != null) {
                                    retval = number1.getNumber().compareTo(number2.getNumber());
                                }
                                else if (number1 == null && number2 != null) {
                                    retval = -1;
                                }
                                else if (number1 != null && number2 == null) {
                                    retval = 1;
                                }
                            }
                        }
                    }
                }

                return retval;
            }
        }), EXTENSION_FIRSTNAME(new Comparator<Object>() {

            // Orders extensions by their contact's first name followed directly by the last name.
            // Extensions without a contact sort first, extensions whose contact has neither name
            // sort last, and the others are ordered by String.compareTo of the joined text.
            @Override public int compare(Object o1, Object o2) {
                // The default of -1 is returned whenever the ExtensionDTO branch is not taken, or
                // when e1 has no contact and e2 has one.
                int retval = -1;
                if (o1 instanceof Listable.ExtensionListable) {
                    Listable.ExtensionListable eL = (Listable.ExtensionListable) o1;
                    o1 = eL.getData();
                }
                if (o2 instanceof Listable.ExtensionListable) {
                    Listable.ExtensionListable eL = (Listable.ExtensionListable) o2;
                    o2 = eL.getData();
                }

                // Both sides are cast as soon as either one is an ExtensionDTO, so the comparator
                // expects lists holding only extensions or their wrappers.
                if ((o1 instanceof ExtensionDTO || o2 instanceof ExtensionDTO)) {
                    ExtensionDTO e1 = (ExtensionDTO) o1;
                    ExtensionDTO e2 = (ExtensionDTO) o2;

                    // If e1 has no contact the result stays -1 unless e2 has no contact either,
                    // in which case the two compare as equal.
                    if (e1.getContact() != null) {
                        if (e2.getContact() == null) {
                            retval = 1;
                        }
                        else {
                            // The names are joined with no separator. First name "Ann" with last
                            // name "Berg" gives "AnnBerg", which sorts before "Anna"+"Lind" =
                            // "AnnaLind" because 'B' (66) is below 'a' (97).
                            String name1 = (e1.getContact().getFirstName() == null ? "" : e1.getContact().getFirstName())
                                    + (e1.getContact().getLastName() == null ? "" : e1.getContact().getLastName());
                            String name2 = (e2.getContact().getFirstName() == null ? "" : e2.getContact().getFirstName())
                                    + (e2.getContact().getLastName() == null ? "" : e2.getContact().getLastName());
                            // Empty joined names go after every named extension, the opposite of
                            // the missing-contact case, which goes first.
                            if ("".equals(name1) && "".equals(name2)) {
                                retval = 0;
                            }
                            else if ("".equals(name1)) {
                                retval = 1;
                            }
                            else if ("".equals(name2)) {
                                retval = -1;
                            }
                            else {
                                retval = name1.compareTo(name2);
                            }
                        }
                    }
                    else if (e2.getContact() == null) {
                        retval = 0;
                    }
                }
                return retval;
            }
        }), EXTENSION_LASTNAME(new Comparator<Object>() {

            // Follows the same rules as EXTENSION_FIRSTNAME, including the -1 default and the
            // missing-contact order, but keys on the last name alone. Two extensions with the same
            // last name compare as 0 whatever their first names, so a stable sort keeps their
            // input order.
            @Override public int compare(Object o1, Object o2) {
                int retval = -1;
                if (o1 instanceof Listable.ExtensionListable) {
                    Listable.ExtensionListable eL = (Listable.ExtensionListable) o1;
                    o1 = eL.getData();
                }
                if (o2 instanceof Listable.ExtensionListable) {
                    Listable.ExtensionListable eL = (Listable.ExtensionListable) o2;
                    o2 = eL.getData();
                }

                if ((o1 instanceof ExtensionDTO || o2 instanceof ExtensionDTO)) {
                    ExtensionDTO e1 = (ExtensionDTO) o1;
                    ExtensionDTO e2 = (ExtensionDTO) o2;

                    if (e1.getContact() != null) {
                        if (e2.getContact() == null) {
                            retval = 1;
                        }
                        else {
                            String name1 = (e1.getContact().getLastName() == null ? "" : e1.getContact().getLastName());
                            String name2 = (e2.getContact().getLastName() == null ? "" : e2.getContact().getLastName());

                            if ("".equals(name1) && "".equals(name2)) {
                                retval = 0;
                            }
                            else if ("".equals(name1)) {
                                retval = 1;
                            }
                            else if ("".equals(name2)) {
                                retval = -1;
                            }
                            else {
                                retval = name1.compareTo(name2);
                            }
                        }
                    }
                    else if (e2.getContact() == null) {
                        retval = 0;
                    }
                }
                return retval;
            }
        }), EXTENSION_NUMBER(new Comparator<Object>() {

            // Orders extensions by their contact's fixed number, or by the mobile number when no
            // fixed one is set. Missing contacts go first as in the name modes, and a contact with
            // neither number also goes before every numbered one, unlike the name modes, where
            // empty names go last.
            @Override public int compare(Object o1, Object o2) {
                int retval = -1;
                if (o1 instanceof Listable.ExtensionListable) {
                    Listable.ExtensionListable eL = (Listable.ExtensionListable) o1;
                    o1 = eL.getData();
                }
                if (o2 instanceof Listable.ExtensionListable) {
                    Listable.ExtensionListable eL = (Listable.ExtensionListable) o2;
                    o2 = eL.getData();
                }

                if ((o1 instanceof ExtensionDTO || o2 instanceof ExtensionDTO)) {
                    ExtensionDTO e1 = (ExtensionDTO) o1;
                    ExtensionDTO e2 = (ExtensionDTO) o2;

                    if (e1.getContact() != null) {
                        if (e2.getContact() == null) {
                            retval = 1;
                        }
                        else {
                            // Because of the fallback, one extension may be keyed by its fixed
                            // number and another by its mobile number, and the two are compared
                            // with each other directly.
                            NumberDTO number1 = (e1.getContact().getFixed() == null ? e1.getContact().getMobile() : e1.getContact()
                                    .getFixed());
                            NumberDTO number2 = (e2.getContact().getFixed() == null ? e2.getContact().getMobile() : e2.getContact()
                                    .getFixed());
                            if (number1 == null && number2 == null) {
                                retval = 0;
                            }
                            else if (number1 != null && number2 == null) {
                                retval = 1;
                            }
                            else if (number1 == null && number2 != null) {
                                retval = -1;
                            }
                            else {
                                retval = number1.getNumber().compareTo(number2.getNumber());
                            }
                        }
                    }
                    else if (e2.getContact() == null) {
                        retval = 0;
                    }
                }
                return retval;
            }
        }),
        CONTACT_FIRSTNAME(new Comparator<Object>() {

            // Contact counterpart of EXTENSION_FIRSTNAME: it unwraps conference-member wrappers
            // and reads names from the ContactDTO itself, so there is no missing-contact step.
            // Joined names are compared, empty names go last, and -1 is returned when neither side
            // is a ContactDTO.
            @Override public int compare(Object o1, Object o2) {
                int retval = -1;
                if (o1 instanceof Listable.ConferenceMemberListable) {
                    Listable.ConferenceMemberListable cL = (Listable.ConferenceMemberListable) o1;
                    o1 = cL.getData();
                }
                if (o2 instanceof Listable.ConferenceMemberListable) {
                    Listable.ConferenceMemberListable cL = (Listable.ConferenceMemberListable) o2;
                    o2 = cL.getData();
                }

                if ((o1 instanceof ContactDTO || o2 instanceof ContactDTO)) {
                    ContactDTO e1 = (ContactDTO) o1;
                    ContactDTO e2 = (ContactDTO) o2;
                    // Null name parts count as empty, so a contact with only the last name "Berg"
                    // is keyed "Berg" and sorts among first names.
                    String name1 = (e1.getFirstName() == null ? "" : e1.getFirstName()) + (e1.getLastName() == null ? "" : e1.getLastName());
                    String name2 = (e2.getFirstName() == null ? "" : e2.getFirstName()) + (e2.getLastName() == null ? "" : e2.getLastName());
                    if ("".equals(name1) && "".equals(name2)) {
                        retval = 0;
                    }
                    else if ("".equals(name1)) {
                        retval = 1;
                    }
                    else if ("".equals(name2)) {
                        retval = -1;
                    }
                    else {
                        retval = name1.compareTo(name2);
                    }
                }
                return retval;
            }
        }),
        CONTACT_LASTNAME(new Comparator<Object>() {

            // Keys on the last name only; contacts with a null or empty last name are placed after
            // all others.
            @Override public int compare(Object o1, Object o2) {
                int retval = -1;
                if (o1 instanceof Listable.ConferenceMemberListable) {
                    Listable.ConferenceMemberListable cL = (Listable.ConferenceMemberListable) o1;
                    o1 = cL.getData();
                }
                if (o2 instanceof Listable.ConferenceMemberListable) {
                    Listable.ConferenceMemberListable cL = (Listable.ConferenceMemberListable) o2;
                    o2 = cL.getData();
                }

                if ((o1 instanceof ContactDTO || o2 instanceof ContactDTO)) {
                    ContactDTO e1 = (ContactDTO) o1;
                    ContactDTO e2 = (ContactDTO) o2;

                    String name1 = (e1.getLastName() == null ? "" : e1.getLastName());
                    String name2 = (e2.getLastName() == null ? "" : e2.getLastName());

                    if ("".equals(name1) && "".equals(name2)) {
                        retval = 0;

                    }
                    else if ("".equals(name1)) {
                        retval = 1;
                    }
                    else if ("".equals(name2)) {
                        retval = -1;
                    }
                    else {
                        retval = name1.compareTo(name2);
                    }
                }
                return retval;
            }
        }), CONTACT_NUMBER(new Comparator<Object>() {

            // Keys on the fixed number, else the mobile number. Contacts with neither sort first,
            // and the rest compare by the compareTo of the values getNumber returns.
            @Override public int compare(Object o1, Object o2) {
                int retval = -1;
                if (o1 instanceof Listable.ConferenceMemberListable) {
                    Listable.ConferenceMemberListable cL = (Listable.ConferenceMemberListable) o1;
                    o1 = cL.getData();
                }
                if (o2 instanceof Listable.ConferenceMemberListable) {
                    Listable.ConferenceMemberListable cL = (Listable.ConferenceMemberListable) o2;
                    o2 = cL.getData();
                }

                if ((o1 instanceof ContactDTO || o2 instanceof ContactDTO)) {
                    ContactDTO e1 = (ContactDTO) o1;
                    ContactDTO e2 = (ContactDTO) o2;
                    NumberDTO number1 = (e1.getFixed() == null ? e1.getMobile() : e1.getFixed());
                    NumberDTO number2 = (e2.getFixed() == null ? e2.getMobile() : e2.getFixed());

                    if (number1 == null && number2 == null) {
                        retval = 0;
                    }
                    else if (number1 != null && number2 == null) {
                        retval = 1;
                    }
                    else if (number1 == null && number2 != null) {
                        retval = -1;
                    }
                    else {
                        retval = number1.getNumber().compareTo(number2.getNumber());
                    }
                }
                return retval;
            }
        });

        private final Comparator<Object> mComparator;

        SortMode(final Comparator<Object> comparator) {
            mComparator = comparator;
        }

        /**
         * Lets callers compare through the constant without fetching the comparator; the result is
         * the same as getComparator().compare.
         */
        public int compare(Object o1, Object o2) {
            return mComparator.compare(o1, o2);
        }

        /**
         * Returns the stored instance itself, for handing to a sort call such as Collections.sort.
         */
        public Comparator<Object> getComparator() {
            return mComparator;
        }
    }

    /**
     * True for a referral with a null name or a queue with a null description. A conference with a
     * null name counts only when checkConference is set, which PBXSORT_NAME does and
     * PBXSORT_NUMBER does not. It is consulted when o1 lacks text, so that two such entries
     * compare as 0 instead of -1.
     */
    private static boolean lacksText(Object o, boolean checkConference) {
        return (o instanceof ReferDTO && ((ReferDTO) o).getName() == null)
                || (o instanceof QueueDTO && ((QueueDTO) o).getDescription() == null)
                || (checkConference && o instanceof ConferenceDTO && ((ConferenceDTO) o).getName() == null);
    }
}
