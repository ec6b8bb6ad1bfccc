/*
 * A component exposing a non-null path that can be refreshed.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public interface FileSource extends Component {
  @NotNull
  Path getPath();

  void refresh();
}
