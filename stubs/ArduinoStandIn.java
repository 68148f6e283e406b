import com.evmevio.iot.FunctionalObjects.Utils;
import com.evmevio.iot.GesplineIotClientMain;
import com.pi4j.io.i2c.I2CBus;
import com.pi4j.io.i2c.I2CDevice;
import com.pi4j.io.i2c.I2CFactory;
import com.pi4j.io.i2c.I2CFactoryProvider;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Arduino, a device this machine lacks: a Pi4J I2C provider for bus 1 whose device
 * at 0x20 answers each read with the counter frame (four unsigned 32-bit little-endian counters and
 * a CRC-8/SMBus byte) built from a text file of four whole numbers. A fifth number is sent as the CRC
 * byte instead of the computed one. The file is the system property arduino.counters, by default
 * arduino-counters.txt in the storage directory, made with zeros when missing. Launcher: main() sets
 * this provider and starts the program with the same arguments.
 */
public class ArduinoStandIn implements I2CFactoryProvider, InvocationHandler {

    public static void main(String[] args) {
        I2CFactory.setFactory(new ArduinoStandIn());
        GesplineIotClientMain.main(args);
    }

    @Override
    public I2CBus getBus(int busNumber, long lockAquireTimeout, TimeUnit lockAquireTimeoutUnit) throws I2CFactory.UnsupportedBusNumberException {
        if (busNumber != I2CBus.BUS_1) {
            throw new I2CFactory.UnsupportedBusNumberException();
        }
        return (I2CBus) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{I2CBus.class}, this);
    }

    /** The bus's getDevice and the device's read(buffer, offset, size); the program calls nothing else. */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws IOException {
        if (method.getName().equals("getDevice")) {
            if ((int) args[0] != GesplineIotClientMain.ARDUINO_ADDR) {
                throw new IOException("No device at address " + args[0]);
            }
            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{I2CDevice.class}, this);
        }
        if (method.getName().equals("read") && args.length == 3 && args[0] instanceof byte[]) {
            return readFrame((byte[]) args[0], (int) args[1], (int) args[2]);
        }
        throw new UnsupportedOperationException(method.getName());
    }

    private int readFrame(byte[] buffer, int offset, int size) throws IOException {
        Path file = Paths.get(System.getProperty("arduino.counters", GesplineIotClientMain._localStorageDirectory + "arduino-counters.txt"));
        if (!Files.exists(file)) {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.write(file, "0 0 0 0\n".getBytes());
        }
        String[] numbers = new String(Files.readAllBytes(file)).trim().split("\\s+");
        ByteBuffer frame = ByteBuffer.allocate(Utils.FRAME_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 4; i++) {
            frame.putInt((int) Long.parseLong(numbers[i]));
        }
        byte[] bytes = frame.array();
        bytes[Utils.FRAME_SIZE - 1] = (byte) (numbers.length > 4 ? Integer.parseInt(numbers[4]) : Utils.crc8(bytes, Utils.FRAME_SIZE - 1));
        int length = Math.min(size, bytes.length);
        System.arraycopy(bytes, 0, buffer, offset, length);
        return length;
    }
}
