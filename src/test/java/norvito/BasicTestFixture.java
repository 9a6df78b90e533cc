package norvito;

/** A model that a test translates, by its path relative to the project's root. */
public class BasicTestFixture {
    private final String modelPath;

    public BasicTestFixture(String modelPath) {
        this.modelPath = modelPath;
    }

    public String getModelPath() {
        return modelPath;
    }
}
