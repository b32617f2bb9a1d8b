/*
 * Maps an ISO 3166 two-letter country code to its mobile country code using a table parsed once in
 * the static initializer. Lookup is case-insensitive and gives null for a null or unknown code.
 */
package com.oblezo.android.pico.location;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Mobile country codes (ITU-T E.212) by ISO 3166 country code. Where a country has several MCCs,
 * the first (lowest) one is given.
 */
public class MccTable {

    /**
     * Space-separated entries, each a three-digit MCC followed directly by a lowercase country
     * code; for example "202gr" gives country "gr" and MCC "202".
     */
    private static final String TABLE =
            "202gr 204nl 206be 208fr 212mc 213ad 214es 216hu 218ba 219hr 220rs 221xk 222it 225va 226ro 228ch "
            + "230cz 231sk 232at 234gb 238dk 240se 242no 244fi 246lt 247lv 248ee 250ru 255ua 257by 259md 260pl "
            + "262de 266gi 268pt 270lu 272ie 274is 276al 278mt 280cy 282ge 283am 284bg 286tr 288fo 290gl 292sm "
            + "293si 294mk 295li 297me 302ca 308pm 310us 330pr 332vi 334mx 338jm 340gp 342bb 344ag 346ky 348vg "
            + "350bm 352gd 354ms 356kn 358lc 360vc 362cw 363aw 364bs 365ai 366dm 368cu 370do 372ht 374tt 376tc "
            + "400az 401kz 402bt 404in 410pk 412af 413lk 414mm 415lb 416jo 417sy 418iq 419kw 420sa 421ye 422om "
            + "424ae 425il 426bh 427qa 428mn 429np 432ir 434uz 436tj 437kg 438tm 440jp 450kr 452vn 454hk 455mo "
            + "456kh 457la 460cn 466tw 467kp 470bd 472mv 502my 505au 510id 514tl 515ph 520th 525sg 528bn 530nz "
            + "536nr 537pg 539to 540sb 541vu 542fj 543wf 544as 545ki 546nc 547pf 548ck 549ws 550fm 551mh 552pw "
            + "553tv 555nu 602eg 603dz 604ma 605tn 606ly 607gm 608sn 609mr 610ml 611gn 612ci 613bf 614ne 615tg "
            + "616bj 617mu 618lr 619sl 620gh 621ng 622td 623cf 624cm 625cv 626st 627gq 628ga 629cg 630cd 631ao "
            + "632gw 633sc 634sd 635rw 636et 637so 638dj 639ke 640tz 641ug 642bi 643mz 645zm 646mg 647re 648zw "
            + "649na 650mw 651ls 652bw 653sz 654km 655za 657er 659ss 702bz 704gt 706sv 708hn 710ni 712cr 714pa "
            + "716pe 722ar 724br 730cl 732co 734ve 736bo 738gy 740ec 742gf 744py 746sr 748uy 750fk";

    private static final Map<String, String> MCC_BY_COUNTRY = new HashMap<String, String>();

    static {
        for (String entry : TABLE.split(" ")) {
            // Everything after the first three characters is taken as the country, so each entry
            // must keep exactly three digits in front.
            String country = entry.substring(3);
            // If a country appeared twice, the first entry in the table wins and later ones are
            // ignored.
            if (!MCC_BY_COUNTRY.containsKey(country)) {
                MCC_BY_COUNTRY.put(country, entry.substring(0, 3));
            }
        }
    }

    /** @return the MCC of the ISO 3166 country code ("IL" → "425"), or null when unknown */
    public static String countryCodeForCC(String countryCode) {
        if (countryCode == null) {
            return null;
        }
        // Keys are stored lowercase, so "IL" becomes "il" and finds "425"; Locale.ROOT keeps the
        // lowercasing independent of the device language, which matters for letters such as the
        // Turkish dotted i.
        return MCC_BY_COUNTRY.get(countryCode.toLowerCase(Locale.ROOT));
    }
}
