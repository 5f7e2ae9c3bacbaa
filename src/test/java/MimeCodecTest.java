/*
 * Checks MimeCodec's decoding of header encoded-words and body lines, its encoding of composed
 * text, and the StringUtils line wrapping that encoded bodies go through. The round-trip test ties
 * them together: typed text is encoded, wrapped to 65 characters, and each line decoded by itself
 * as UTF-8 quoted-printable, so a character split across two lines would show as a replacement
 * character.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The decoding and encoding rules that reading and writing mail rest on.
 */
public class MimeCodecTest
{
    @Test
    void headersDecodeEncodedWordsInAnyCharset()
    {
        // Two encoded words, one B and one Q, with a folded line break between them: the break is
        // dropped, the Q underscore becomes a space, and charset names match in any case.
        assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442 \u043c\u0438\u0440", MimeCodec.decodeText("=?UTF-8?B?0J/RgNC40LLQtdGC?=\r\n =?utf-8?q?_=D0=BC=D0=B8=D1=80?="));
        // Plain text before an encoded word is kept as it is.
        assertEquals("Re: \u041f\u0440\u0438\u0432\u0435\u0442", MimeCodec.decodeText("Re: =?koi8-r?B?8NLJ18XU?="));
        assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442", MimeCodec.decodeText("=?windows-1251?Q?=CF=F0=E8=E2=E5=F2?="));
        assertEquals("plain text", MimeCodec.decodeText("plain text"));
        assertEquals("", MimeCodec.decodeText(null));
    }

    @Test
    void bodyLinesUndoTheTransferEncodingThenReadTheCharset()
    {
        // The three-argument form takes a body line, its charset and its transfer encoding, whose
        // name matches in any case.
        assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442", MimeCodec.decodeText("=D0=9F=D1=80=D0=B8=D0=B2=D0=B5=D1=82", "utf-8", "Quoted-Printable"));
        // A trailing = is a soft break and is dropped; =3D gives an equals sign.
        assertEquals("a=b soft", MimeCodec.decodeText("a=3Db soft=", null, "quoted-printable"));
        assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442", MimeCodec.decodeText("z/Do4uXy", "windows-1251", "BASE64"));
        // 8bit leaves =41 undecoded.
        assertEquals("as is =41", MimeCodec.decodeText("as is =41", null, "8bit"));
        // With no transfer encoding, each char is taken as one byte value and the bytes are read
        // in the given charset.
        assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442", MimeCodec.decodeText("\u00d0\u009f\u00d1\u0080\u00d0\u00b8\u00d0\u00b2\u00d0\u00b5\u00d1\u0082", "utf-8", null));
    }

    @Test
    void composedTextComesBackAsTypedLineByLine()
    {
        assertEquals("Subject", MimeCodec.encodeText("Subject", true));
        assertEquals("\u0422\u0435\u043c\u0430", MimeCodec.decodeText(MimeCodec.encodeText("\u0422\u0435\u043c\u0430", true)));

        String typed = "\u041f\u0440\u0438\u0432\u0435\u0442, \u0411\u043e\u0431! = 1\n\u042d\u0442\u043e \u0441\u0442\u0440\u043e\u043a\u0430, \u043a\u043e\u0442\u043e\u0440\u0430\u044f \u043c\u043d\u043e\u0433\u043e \u0434\u043b\u0438\u043d\u043d\u0435\u0435 \u0448\u0435\u0441\u0442\u0438\u0434\u0435\u0441\u044f\u0442\u0438 \u043f\u044f\u0442\u0438 \u0437\u043d\u0430\u043a\u043e\u0432 \u0432 \u043a\u043e\u0434\u0438\u0440\u043e\u0432\u043a\u0435.";
        String[] lines = StringUtils.wrap(MimeCodec.encodeText(typed, false), 65);
        StringBuilder back = new StringBuilder();
        for (String line : lines)
        {
            assertTrue(line.length() <= 65, line);
            // each line decodes by itself: no character is cut between two lines
            String decoded = MimeCodec.decodeText(line + "\r\n", "utf-8", "quoted-printable");
            assertTrue(decoded.indexOf('\ufffd') == -1, decoded);
            // A line ending in = continues on the next one; any other line ended a typed line, so
            // a newline is restored.
            back.append(decoded).append(line.endsWith("=") ? "" : "\n");
        }
        assertEquals(typed + "\n", back.toString());
    }

    @Test
    void wrapCutsAtLineEndsAndAfterSpaces()
    {
        // At width 9 the cut falls after the space, giving the 8 characters "one two ", and the
        // final line end leaves an empty last line.
        assertArrayEquals(new String[] {"one two ", "three", ""}, StringUtils.wrap("one two three\n", 9));
        // With no space to cut at, the word is cut hard at the width.
        assertArrayEquals(new String[] {"abcd", "ef"}, StringUtils.wrap("abcdef", 4));
        // CRLF counts as one line end, and the blank line between is kept.
        assertArrayEquals(new String[] {"a", "", "b"}, StringUtils.wrap("a\r\n\r\nb", 4));
    }
}
