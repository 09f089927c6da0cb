/*
 * Runs the startup sequence and the title menu as one game section, driven by the state field.
 * doFrame moves through an operator image (-1), a splash image (0) and a bouncing-dot logo (-2)
 * before reaching the menu (1), and paint draws whatever the current state shows. keyPressed acts
 * only in state 1: it moves the op cursor through the main or mode menu and switches to the text
 * screen or the game through Kernel.setGameSection. Menu labels come from menu.txt; initSection
 * loads them, and freeResources drops them along with the music.
 */
package app;

import com.privedor.game.GameSection;
import com.privedor.game.Kernel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import talrovex.BitmapFont;

public class MainMenu extends GameSection {
    public static final int PLAY = 0;
    public static final int CONTINUE = 1;
    public static final int SOUND = 2;
    public static final int HELP = 3;
    public static final int ABOUT = 4;
    public static final int EXIT = 5;
    public static final int ON = 6;
    public static final int OFF = 7;
    public static final byte MENU_PRINCIPAL = 0;
    public static final byte MENU_MODALIDAD = 1;
    private byte state = 1;
    /**
     * timer-- == 0 tests before decrementing, so 45 holds the operator image for 46 frames.
     */
    private short timer = 45;
    public Image background;
    public String startup;
    public byte op = 0;
    public String[] options;
    public static byte incY;
    public static BitmapFont font;
    /**
     * desp swings between -2 and 2 by inc each frame, pushing the two arrows in and out together
     * in paint.
     */
    public byte desp = 2, inc = 1;
    public boolean bSound = true;
    public byte menu;
    /**
     * Highest op the current menu allows: EXIT in the main menu, 2 in the mode menu, whose last
     * item leads back.
     */
    public byte ultimaOpcion;
    public Object music;
    public int yMenu;
    public int wScreen, hScreen;
    public Image LOGO_image;
    public static final int LOGO_BG_COLOR = 0xFF6600;
    public static final int LOGO_TIME = 2;
    public int LOGO_timer;
    public Image LOGO_point;
    public int LOGO_py1, LOGO_pdy1;
    public int LOGO_py2, LOGO_pdy2;
    public static final int LOGO_px1 = 103, LOGO_px2 = 137, LOGO_PY = 13;

    public MainMenu() {
        super();
        // Starting at -1 makes doFrame begin with the operator image, and initSection's check for
        // state 1 then holds the music until the logo ends.
        this.state = -1;
    }

    public void loadResources() {
        super.loadResources();
        if (font == null)
            font = new BitmapFont("/font.fnt");
    }

    public void loadTitle() {
        background = Kernel.instance.loadImage("/portada.png");
        yMenu = (background.getHeight() + Kernel.instance.getHeight()) >> 1;
    }

    public boolean initSection() {
        Kernel.instance.keyStatus = 0;
        // Relies on loadResources having created font; TextScreen paint also uses incY as its line
        // pitch.
        incY = (byte) (font.fontHeight + 2);
        // Width 0 and no font make loadLines split only at newlines, giving one option per line.
        options = App.loadLines("/menu.txt", null, 0, null);
        menu = MENU_PRINCIPAL;
        ultimaOpcion = EXIT;
        try {
            music = Kernel.instance.openMusic("/sound.mid", "audio/midi");
            // On the first entry the state is still -1, so play starts in doFrame when the logo
            // finishes; later entries with state 1 start it here.
            if (state == 1 && bSound)
                Kernel.instance.playMusic(music, Kernel.SND_LOOP);
        } catch (Exception e) {}
        return true;
    }

    public void endSection() {}

    public void freeResources() {
        super.freeResources();
        background = null;
        for (int i = 0; i < options.length; i++) {
            options[i] = null;
        }
        options = null;
        if (music != null)
            Kernel.instance.closeMusic(music);
        music = null;
        System.gc();
    }

    public void keyPressed(int keyCode) {
        if (state == 1) {
            if (keyCode == Kernel.instance.keyMap[Kernel.K_CLEFT] || keyCode == Kernel.instance.keyMap[Kernel.K_CUP]) {
                op--;
                if (op < 0)
                    op = ultimaOpcion;
                // Hidden items are skipped in the direction of travel. Going up, SOUND is tested
                // before CONTINUE, so from HELP (3) with both hidden op falls 2, 1, 0 to PLAY.
                // Going down, the order is reversed, so from PLAY it climbs 1, 2, 3.
                if (op == SOUND && music == null && menu == MENU_PRINCIPAL)
                    op--;
                if (op == CONTINUE && !App.game.bExitTemp && menu == MENU_PRINCIPAL)
                    op--;
            }
            if (keyCode == Kernel.instance.keyMap[Kernel.K_CRIGHT] || keyCode == Kernel.instance.keyMap[Kernel.K_CDOWN]) {
                op++;
                if (op > ultimaOpcion)
                    op = 0;
                if (op == CONTINUE && !App.game.bExitTemp && menu == MENU_PRINCIPAL)
                    op++;
                if (op == SOUND && music == null && menu == MENU_PRINCIPAL)
                    op++;
            }
            if (keyCode == Kernel.instance.keyMap[Kernel.K_CFIRE] || keyCode == Kernel.instance.keyMap[Kernel.K_SK_LEFT] ||
                    keyCode == Kernel.instance.keyMap[Kernel.K_SK_RIGHT] || keyCode == Kernel.instance.keyMap[Kernel.K_A]) {
                switch (menu) {
                    case MENU_PRINCIPAL:
                        switch (op) {
                            case PLAY:
                                menu = MENU_MODALIDAD;
                                ultimaOpcion = 2;
                                break;
                            case CONTINUE:
                                Kernel.instance.setGameSection(App.game);
                                break;
                            // Navigation skips SOUND when music failed to open, so music is
                            // non-null here.
                            case SOUND:
                                bSound = !bSound;
                                if (bSound)
                                    Kernel.instance.playMusic(music, -1);
                                else
                                    Kernel.instance.stopMusic(music);
                                break;
                            case HELP:
                                App.textScreen.mode = TextScreen.MODE_HELP;
                                Kernel.instance.setGameSection(App.textScreen);
                                break;
                            case ABOUT:
                                App.textScreen.mode = TextScreen.MODE_CREDITS;
                                Kernel.instance.setGameSection(App.textScreen);
                                break;
                            case EXIT:
                                App.game.guardaPartida();
                                Kernel.instance.stop();
                        }
                        break;
                    case MENU_MODALIDAD:
                        // The last mode item returns to the main menu. The others pass their index
                        // to the game as contraMovil and start it at SELECCION_FICHAS. Resetting
                        // op afterwards makes every menu open on its first item.
                        if (op == ultimaOpcion) {
                            menu = MENU_PRINCIPAL;
                            ultimaOpcion = EXIT;
                        } else {
                            App.game.bExitTemp = false;
                            App.game.contraMovil = op;
                            App.game.maquinaEstados(Game.SELECCION_FICHAS);
                        }
                        op = 0;
                        break;
                }
            }
        }
    }

    public void keyReleased(int keyCode) {}

    public void doFrame() {
        switch (state) {
            case -1:
                if (background == null) {
                    // A missing image sets timer to 0, so this state ends on this frame.
                    background = Kernel.instance.loadImage("/operador.png");
                    if (background == null)
                        timer = 0;
                }
                if (timer-- == 0) {
                    // Each state loads its own image only while background is null, so clearing it
                    // lets the next state load.
                    background = null;
                    state = 0;
                    timer = 61 * 5;
                }
                break;
            case 0:
                if (background == null) {
                    background = Kernel.instance.loadImage("/splash.png");
                    if (background == null)
                        timer = 0;
                    else
                        timer = 20;
                }
                if (timer-- == 0) {
                    background = null;
                    state = -2;
                    LOGO_init();
                }
                break;
            case -2:
                if (LOGO_doframe()) {
                    background = null;
                    LOGO_done();
                    state = 1;
                    // Needs both the sound setting and an opened player, since openMusic may have
                    // failed in initSection.
                    if (bSound && music != null)
                        Kernel.instance.playMusic(music, Kernel.SND_LOOP);
                }
                break;
            case 1:
                if (background == null)
                    loadTitle();
                // Reversing at the ends before adding keeps desp within -2..2: from 2 with inc 1
                // it runs 1, 0, -1, -2, then climbs back.
                if (desp == 2 || desp == -2)
                    inc = (byte) (-inc);
                desp += inc;
                break;
        }
    }

    public void paint(Graphics g) {
        try {
            wScreen = Kernel.instance.getWidth();
            hScreen = Kernel.instance.getHeight();
            g.setClip(0, 0, wScreen, hScreen);
            switch (state) {
                case -2:
                    LOGO_paint(g);
                    break;
                case -1:
                case 0:
                    g.fillRect(0, 0, Kernel.instance.getWidth(), Kernel.instance.getHeight());
                    if (background != null)
                        drawCenteredImage(background, g);
                    if (startup != null) {
                        g.setColor(0);
                        font.drawString(g, startup, Kernel.instance.getWidth() >> 1,
                                Kernel.instance.getHeight() - font.getHeight() - 5, BitmapFont.CENTER | BitmapFont.MIDDLE);
                    }
                    break;
                case 1:
                    g.setColor(0x00076d04);
                    g.fillRect(0, 0, wScreen, hScreen);
                    if (background != null) {
                        // Places the label midway between the bottom of the title image and the
                        // bottom of the screen, pulled up if a line would not fit. For example,
                        // height 320 and an image of 200 give 260.
                        yMenu = (hScreen + background.getHeight()) >> 1;
                        if (yMenu + font.fontHeight > hScreen)
                            yMenu = hScreen - font.fontHeight;
                        g.drawImage(background, wScreen >> 1, 0, Graphics.TOP | Graphics.HCENTER);
                        String s = "";
                        switch (menu) {
                            case MENU_PRINCIPAL:
                                s = options[op];
                                if (op == SOUND)
                                    s += " " + (bSound ? options[ON] : options[OFF]);
                                break;
                            case MENU_MODALIDAD:
                                s = options[8 + op];
                                break;
                        }
                        int w = font.stringWidth(s);
                        int xIni = (Kernel.instance.getWidth() - w) >> 1;
                        // Each arrow sits 5 pixels plus desp outside the label, so both move
                        // outward as desp grows.
                        int x = xIni - font.getAdvance('<') - 5 - desp;
                        int x2 = xIni + w + 5 + desp;
                        font.drawString(g, "<", x, yMenu, BitmapFont.LEFT | BitmapFont.MIDDLE);
                        font.drawString(g, ">", x2, yMenu, BitmapFont.LEFT | BitmapFont.MIDDLE);
                        font.drawString(g, s, xIni, yMenu, BitmapFont.LEFT | BitmapFont.MIDDLE);
                    }
                    break;
            }
        } catch (Exception e) {}
    }

    public void drawCenteredImage(Image i, Graphics g) {
        // In MIDP, anchor 0 is treated as TOP|LEFT, so these offsets centre the image on screen.
        g.drawImage(i, (Kernel.instance.getWidth() - i.getWidth()) >> 1,
                (Kernel.instance.getHeight() - i.getHeight()) >> 1, 0);
    }

    public void show(boolean visible) {
        Kernel.instance.keyStatus = 0;
        // Clearing keyStatus keeps a key held across hiding from skipping the logo, since
        // LOGO_doframe treats any nonzero status as a skip.
        Kernel.instance.pause(!visible);
    }

    public void LOGO_init() {
        try {
            LOGO_image = Image.createImage("/m.png");
            LOGO_point = Image.createImage("/p.png");
        } catch (Exception e) {}
        // The two dots start 100 and 150 pixels above their resting line, so the second one lands
        // later.
        LOGO_py1 = -100;
        LOGO_pdy1 = 0;
        LOGO_py2 = -150;
        LOGO_pdy2 = 0;
        // Frames to hold once both dots rest: 2 * (1000 / 60) = 32 with the frameTicks that App
        // sets.
        LOGO_timer = LOGO_TIME * (1000 / (int) Kernel.instance.frameTicks);
    }

    public void LOGO_done() {
        LOGO_point = null;
        LOGO_image = null;
    }

    /**
     * Each dot falls with a speed that grows by 1 per frame up to 9, and bounces at LOGO_PY
     * keeping three quarters of its speed. Integer truncation turns -9 into -6 and a speed of 1
     * into 0, which is how both dots come to rest. Returns true when the hold runs out or any key
     * is down.
     */
    public boolean LOGO_doframe() {
        if (++LOGO_pdy1 > 9)
            LOGO_pdy1 = 9;
        LOGO_py1 += LOGO_pdy1;
        if (LOGO_py1 > LOGO_PY) {
            LOGO_py1 = LOGO_PY;
            LOGO_pdy1 = -LOGO_pdy1 * 3 / 4;
        }
        if (++LOGO_pdy2 > 9)
            LOGO_pdy2 = 9;
        LOGO_py2 += LOGO_pdy2;
        if (LOGO_py2 > LOGO_PY) {
            LOGO_py2 = LOGO_PY;
            LOGO_pdy2 = -LOGO_pdy2 * 3 / 4;
        }
        // Counting only while both dots rest keeps the full hold after the last bounce.
        if (LOGO_py1 == LOGO_PY && LOGO_pdy1 == 0 && LOGO_py2 == LOGO_PY && LOGO_pdy2 == 0)
            LOGO_timer--;
        if (LOGO_timer == 0 || Kernel.instance.keyStatus != 0)
            return true;
        return false;
    }

    public void LOGO_paint(Graphics g) {
        int w = Kernel.instance.getWidth();
        int h = Kernel.instance.getHeight();
        int x = (w - LOGO_image.getWidth()) >> 1;
        int y = (h - LOGO_image.getHeight()) >> 1;
        g.setColor(LOGO_BG_COLOR);
        g.fillRect(0, 0, w, h);
        g.drawImage(LOGO_image, x, y, 0);
        g.drawImage(LOGO_point, x + LOGO_px1, y + LOGO_py1, 0);
        g.drawImage(LOGO_point, x + LOGO_px2, y + LOGO_py2, 0);
    }
}
