import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class CheckMailTest extends MidletDriver
{
    @BeforeAll
    static void setUp() throws Exception
    {
        startDovecot();
        start("memory");
    }

    @AfterAll
    static void tearDown() throws Exception
    {
        stopDovecot();
    }

    @Test
    void checkMailOverPop3ListsTheNewMail() throws Exception
    {
        putMail("From: Alice <alice@localhost>\nTo: tester@localhost\nSubject: Hello\n\nFirst line\n");
        choose("\u041f\u043e\u0447\u0442\u043e\u0432\u044b\u0435 \u044f\u0449\u0438\u043a\u0438");
        addMailbox("box", true, false, 10110, 3025);
        choose("box");
        choose("\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043f\u043e\u0447\u0442\u0443");
        FolderCanvas canvas = field("folderCanvas");
        awaitWorker();
        assertEquals(1, canvas.getTab(0).view.items.size());
        assertEquals("\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0435: 1", canvas.getTab(0).title);
    }
}
