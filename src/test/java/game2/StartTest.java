package game2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
  @Test
  public void introPagesShowBeforeLoading() throws Exception {
    Phone.start();
    Phone.waitFor(() -> Phone.num("bufLen") == 107, 5000);
    Phone.waitFor(() -> Phone.num("bufLen") == 108, 5000);
    assertEquals(0, Phone.num("phase"));
  }
}
