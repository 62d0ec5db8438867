package app.ui;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

/** A form - inline editor, native TextBox, password masked and encoded, submitted with addField/cache. */
public class FormTest {
    @Test
    public void fillsAndSubmitsAForm() throws Exception {
        Emu e = Emu.start();
        e.login();
        Emu.press(Emu.FIRE);                                       // 进入专区 (the session rides in its cache="")
        Emu.waitPage("欢迎");
        Emu.press(Emu.DOWN, Emu.RIGHT, Emu.FIRE);                  // 修改资料
        Emu.waitPage("昵称:");
        Emu.press(Emu.FIRE, '#', '2', '3', Emu.FIRE);              // inline editor: ABC mode, multi-tap A, D
        Emu.press(Emu.DOWN);
        Emu.type("500");
        Emu.press(Emu.DOWN);
        // The password field is a native TextBox with the PASSWORD constraint, so its input is
        // masked.
        assertEquals(TextField.PASSWORD, Emu.type("secret").getConstraints());
        Emu.press(Emu.DOWN, Emu.FIRE);                             // 提交
        Emu.waitPage("已保存");
        String page = Emu.page();
        // c2VjcmV0 is the Base64 encoding of "secret", which is what the submitted form sent.
        assertTrue(page, page.contains("表单: profile|昵称: AD|积分: 500|密码: secret (发送为 c2VjcmV0)|"));
    }

    @Test
    public void keyInThePaintAfterTheLetterIsCommitted() throws Exception {
        Emu.boot();
        EditorItem input = new EditorItem(0, 0, 0, 0, 20, 0, null);   // inline editor (lv=0), abc mode
        input.selected = true;
        Graphics g = Image.createImage(240, 320).getGraphics();
        for (char key : "233".toCharArray()) {                          // each key comes in the paint after the last letter went in
            input.handleKey(key, 0);
            // Without the commit, the second '3' would multi-tap the letter d on to e, giving "ae"
            // instead of "add".
            for (int i = 0; i < 15; i++) input.paintEditor(g);        // the 15th paint commits the letter
        }
        assertEquals("add", input.getText());
    }
}
