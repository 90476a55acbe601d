package a.a.a.a.a;

import java.util.Map;

/**
 * Gives the parameters to send with a call.
 */
public interface ParamsProvider {
  Map<String, Object> getParams();
}
