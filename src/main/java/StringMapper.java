/**
 * Maps one string key to another string; implementations define the lookup.
 */
public interface StringMapper {
    String map(String key);
}
