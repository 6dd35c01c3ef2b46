package com.torbelor.crashplayer;

/**
 * Represents an item in the game list - either a section header or a game.
 */
public class ListItem {
    
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_GAME = 1;
    
    /**
     * A TYPE_HEADER item carries only headerTitle and a TYPE_GAME item only game. The other field
     * is always null, since construction goes through the two factories.
     */
    private final int type;
    private final String headerTitle;
    private final GameInfo game;
    
    private ListItem(int type, String headerTitle, GameInfo game) {
        this.type = type;
        this.headerTitle = headerTitle;
        this.game = game;
    }
    
    /**
     * Create a section header item.
     */
    public static ListItem header(String title) {
        return new ListItem(TYPE_HEADER, title, null);
    }
    
    /**
     * Create a game item.
     */
    public static ListItem game(GameInfo game) {
        return new ListItem(TYPE_GAME, null, game);
    }
    
    public int getType() {
        return type;
    }
    
    public String getHeaderTitle() {
        return headerTitle;
    }
    
    public GameInfo getGame() {
        return game;
    }
}
