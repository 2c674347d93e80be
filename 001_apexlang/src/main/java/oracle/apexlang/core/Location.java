package oracle.apexlang.core;

/**
 * Location
 */
public class Location {
    private final String filePath;
    private final Position position;
    private final Component component;

    /**
     * @param filePath
     * @param position
     */
    public Location(String filePath, Position position) {
        this(filePath, position, null);
    }

    /**
     * @param filePath  filePath to Location
     * @param position position of Location
     * @param component component of location
     */
    public Location(String filePath, Position position, Component component) {
        this.filePath = filePath;
        this.position = position;
        this.component = component;
    }

    /**
     * @return filepath
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * @return position
     */
    public Position getPostion() {
        return position;
    }

    /**
     * @return component
     */
    public Component getComponent() {
        return component;
    }

}
