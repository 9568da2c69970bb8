/*
 * Polls heating units over an RS-485 serial port and keeps their live readings and setpoints in
 * the shared SlaveSite arrays. run() builds per-unit switch-vote queues, then work() opens or
 * auto-detects the port and, for each unit, sends a fixed-read frame, decodes it in do_fixRead,
 * may send a switch request, reads configured flow meters and appends a record to a monthly data
 * file. After each round it runs one pending real-time command or reads one setpoint, and sends an
 * idle frame when the six-minute clock slot changes. Other threads use the lock: awaitRtCmd hands
 * over a command and waits for the reply, and awaitFixReadDat waits for a fixed read.
 */
package jk.slave;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.comm.SerialPort;

import jk.JkSlaver;
import jk.flr.H40;
import jk.flr.Hdr;
import jk.redis.Updator;
import jk.sp.CommPortUtil;
import jk.sp.Formular;
import jk.utils.CRC16;
import jk.utils.DatQueu;
import jk.utils.HexUtil;
import jk.utils.LljUtil;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as its own thread; the polling loop and the callers of the await methods share rtCmdReq,
 * rtCmdRes and the SlaveSite arrays, guarded by lock.
 */
public class Rs485Server extends Thread implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(Rs485Server.class);
	/** 固定读取 */
	public static final byte FC_FIX_READ = 0x40;
	/** 固定置空闲命令 */
	public static final byte FC_FIX_IDLE = 0x00;
	/** 数据采样周期 */
	public static final int CYCLE = 6000;
	/** 间隔时间 */
	public final long txPeriod = 750;
	public final int ctrlSlotNum = 1, mcuSlotNum = 7;
	/**
	 * Receive timeout in milliseconds for each request/response exchange, taken from the "timeout"
	 * system property and defaulting to 2000 when it is absent or not a number.
	 */
	public final int recvTimeout = NumberUtils.toInt(System.getProperty("timeout"), 2000);
	/**
	 * Prebuilt fixed-read frames for addresses 0 to 7, filled by the constructor.
	 */
	private final byte[][] req_FixRead = new byte[8][];
	private final SlaveSite site;
	public String id_;
	/**
	 * Held while a fixed read or a real-time command is on the wire; awaiting threads release it
	 * inside await so the polling loop can take it.
	 */
	Lock lock = new ReentrantLock();
	Condition lkOk_FixRead = lock.newCondition();
	Condition lkOk_RtCmd = lock.newCondition();
	File dataDir;
	String com;
	{
		// The "com" system property overrides the port name; the constructor falls back to
		// site.com when it is unset.
		com = System.getProperty("com");
	}
	H40 h40;
	Hdr hdr;

	/**
	 * Pause in milliseconds between frames; work() may raise it further depending on how many
	 * devices share the bus.
	 */
	long delayMills = NumberUtils.toLong(System.getProperty("delayMills"), 750);

	public Rs485Server(SlaveSite site, File dataDir) {
		this.site = site;
		this.dataDir = dataDir;
		if (com == null) com = site.com;
		// Record header for the data files, labelled with site code and name; wk_save_dat reads
		// its record length and sets its begin time.
		hdr = new Hdr(site.meta, site.code + ":" + site.name);
		for (byte i = 0; i < req_FixRead.length; i++)
			req_FixRead[i] = encFixRead(i);
		req_SsLl = encSsLl((byte) 7);
	}

	/**
	 * Probes every port reported as usable by sending a fixed-read frame for address 1 three times
	 * and returns the first port where at least two replies are 28 bytes long and start with
	 * address 0x01, or null when none answer. Each opened port is closed in the finally block,
	 * including the one returned.
	 */
	public static String zl_autoCheckDevPort() throws Exception {
		byte[] buf = { 0x01, FC_FIX_READ, 0x01, (byte) 0xD0 };
		byte[] rBuf = new byte[30];
		Map<String, Boolean> ports = CommPortUtil.checkSerialPortStatus();
		log.info("检测到有效端口:" + ports);
		for (Map.Entry<String, Boolean> port : ports.entrySet()) {
			final String pk = port.getKey();
			final boolean pv = port.getValue();
			if (!pv)
				continue;
			SerialPort sp = null;
			InputStream is = null;
			OutputStream os = null;
			int len = 0;
			try {
				sp = CommPortUtil.openSerialPort(pk, 2500);
				is = sp.getInputStream();
				// Drains whatever is already buffered so stale bytes are not counted as a reply.
				while ((len = is.read(rBuf)) > 0)
					;
				os = sp.getOutputStream();
				int okt = 0;
				long stime = 0l;

				for (int i = 0; i < 3; i++) {
					stime = System.currentTimeMillis();
					os.write(buf);
					len = is.read(rBuf);
					if (len == 28 && rBuf[0] == 0x01) {
						okt++;
						try {
							// Keeps sends 750 ms apart; if the reply took longer the delay is
							// negative, sleep throws and the exception is ignored, so the next
							// send goes out at once.
							Thread.sleep(stime + 750 - System.currentTimeMillis());
						} catch (Exception e) {
						}
					}
				}
				if (okt > 1)
					return pk;
				else
					continue;
			} catch (Exception e) {
				continue;
			} finally {
				if (sp != null)
					sp.close();
			}
		}
		return null;
	}

	/**
	 * Encodes the time of day as hour*10 plus the six-minute slot within the hour, giving 0 to
	 * 239; for example 14:35 gives 140 + 35/6 = 145. A null calendar means the current time.
	 */
	public static int calClock(Calendar cal) {
		if (cal == null)
			cal = Calendar.getInstance();
		return cal.get(Calendar.HOUR_OF_DAY) * 10 + cal.get(Calendar.MINUTE) / 6;
	}

	public static byte[] encFixRead(byte addr) {
		// Address byte, fixed-read function code, then two zero bytes before
		// CRC16.pad_modbus_crc16 is applied to the whole buffer.
		final byte[] buf = { addr, FC_FIX_READ, 00, 00 };
		CRC16.pad_modbus_crc16(buf);
		return buf;
	}

	public static byte[] encSsLl(byte addr) {
		final byte[] buf = { addr, 0x04, 0x10, 0x10, 0x0, 0x02, 0, 0 };
		CRC16.pad_modbus_crc16(buf);
		return buf;
	}

	/**
	 * Test harness: loads the site file and keeps overwriting every unit's readings and setpoints
	 * with random values from 0 to 126 every 500 ms; the server object is constructed but never
	 * started.
	 */
	public static void main(String[] args) throws Exception {
		File siteFile = new File(SystemUtils.USER_DIR, "etc/slave.json");
		SlaveSite site = JkSlaver.jsonMapperFmt.readValue(siteFile, SlaveSite.class);
		new Rs485Server(site, new File("d:/gdat"));

		while (true) {
			for (int mi = 0; mi < site.areaCount; mi++) {
				for (int i = 0; i < site.zl[mi].length; i++)
					site.zl[mi][i] = RandomUtils.nextInt(0x7f);
				for (int i = 0; i < site.sv[mi].length; i++)
					site.sv[mi][i] = RandomUtils.nextInt(0x7f);
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String toString() {
		// Built once and cached in id_, so later changes to the site's unit count are not
		// reflected.
		if (id_ == null)
			id_ = new ToStringBuilder(this).append(site.areaCount).append(txPeriod).toString();
		return id_;
	}

	private byte[] req_SsLl;

	private byte[] rtCmdReq, rtCmdRes;

	/**
	 * Publishes the hex-decoded command for the polling loop and blocks until work() signals
	 * lkOk_RtCmd after sending it, then returns the reply as hex, or null if no reply was stored.
	 * Malformed hex throws before anything is published.
	 */
	public String awaitRtCmd(String cmd) throws Exception {
		lock.lock();
		try {
			rtCmdReq = Hex.decodeHex(cmd.toCharArray());
			lkOk_RtCmd.await();
			if (rtCmdRes == null)
				return null;
			return Hex.encodeHexString(rtCmdRes);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Blocks until the polling loop finishes its next fixed read of any unit; the signal is sent
	 * whether that read succeeded or failed.
	 */
	public void awaitFixReadDat() throws InterruptedException {
		lock.lock();
		try {
			lkOk_FixRead.await();
		} finally {
			lock.unlock();
		}
	}

	protected void do_FixIdle(final SerialPort serialPort, final int clock) throws Exception {
		// Address 0 with the clock slot as the second byte; the frame is sent without waiting for
		// a reply.
		final byte[] buf = { 0, (byte) clock, 0, 0 };
		CRC16.pad_modbus_crc16(buf);
		CommPortUtil.send(serialPort, buf);
	}

	protected void do_FixIdle(final SerialPort serialPort) throws Exception {
		do_FixIdle(serialPort, calClock(null));
	}

	/**
	 * Applies the per-point correction configured in site.rxm under the key "address.index". A
	 * rule "A:n" shifts the raw value right by n bits, so with "A:2" a raw 400 becomes 100; 0xfeef
	 * passes unchanged, index 13 with 0xff becomes -1, and any other rule text throws.
	 */
	int xzv(int addr, int idx, int val) {
		if (val == 0xfeef)//不支持的数据
			return val;
		if (idx == 0xd && val == 0xff)//不支持的数据
			return -1;
		if (site.rxm == null)
			return val;
		String m = site.rxm.get(String.format("%1$d.%2$d", addr, idx));
		if (m == null)
			return val;
		if (m.startsWith("A:"))
			return val >> Byte.parseByte(m.substring(2));
		throw new RuntimeException("未识别的修正方式:" + m);
	}

	public static boolean dmpsTest = false;
	/**
	 * Threshold for the DMPS test on supply temperature; the "dmps" system property replaces it
	 * with a hex value, for example "4000" gives 16384, and also turns dmps on.
	 */
	public static int dmpsMax = 0b100000000000000;
	public static boolean dmps;

	static {
		String dmpsProp = System.getProperty("dmps");
		if (dmpsProp != null && StringUtils.isNotEmpty(dmpsProp)) {
			dmps = true;
			dmpsMax = Integer.parseInt(dmpsProp, 16);
		}
	}

	/**
	 * One majority-vote queue per unit for the on bit and one for the running bit; run() must
	 * create them before do_fixRead is called.
	 */
	DatQueu[] jzkgCache;
	DatQueu[] jzskgCache;

	boolean do_fixRead(SerialPort serialPort) {
		return false;
	}

	/**
	 * Sends sBuf and decodes the reply into site.zl for unit mcuIdx. After the address byte it
	 * reads thirteen big-endian 16-bit words for indexes 0 to 12 and one byte for index 13. A
	 * short reply ends in an EOFException from the stream, which the caller handles; an address
	 * mismatch throws IOException.
	 */
	byte[] do_fixRead(final SerialPort serialPort, final long time, int mcuIdx, final byte[] sBuf,
			byte[] rBuf) throws Exception {
		final int mcuAddr = mcuIdx + 1;
		int len = CommPortUtil.sendAndRecv(serialPort, sBuf, rBuf, recvTimeout);
		if (len < rBuf.length)
			rBuf = ArrayUtils.subarray(rBuf, 0, len);
		if (rBuf[0] != sBuf[0])
			throw new IOException(String.format("固定读异常:S[%s],R[%s]:地址不匹配", Hex.encodeHexString(sBuf),
					Hex.encodeHexString(rBuf)));

		// The stream starts past the address byte; ByteArrayInputStream stops at the end of the
		// trimmed array.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rBuf, 1, len));
		int idx = 0, val = 0, ov;
		val = dis.readShort() & 0xffff;
		// With the top bit clear the first word is a status word: bit 12 is the on state, bit 11
		// the running state, bits 14 and 13 the b1w and b2w flags. For example 0x5800 sets b1w and
		// feeds 1 to both vote queues.
		if ((val & 0x8000) == 0) {
			// 开关状态取最近若干次读数的多数值
			int majority = jzkgCache[mcuIdx].putAndGetMajority((val >> 12) % 2);
			site.hOn[mcuIdx] = majority == 1;
			majority = jzskgCache[mcuIdx].putAndGetMajority((val >> 11) % 2);
			// A unit only counts as running while the voted on state is also true.
			site.sOn[mcuIdx] = site.hOn[mcuIdx] && majority != 0;
			site.b1w[mcuIdx] = (val & 0x4000) != 0;
			site.b2w[mcuIdx] = (val & 0x2000) != 0;
			val |= 1;
		} else {
			// With the top bit set the word carries one setpoint: bits 12 to 14 select the slot
			// and the low 12 bits hold the value, so 0x9123 stores 291 in slot 1. Slot 6 keeps
			// only the low byte, capped at 100.
			int ea = (val >> 12) & 0x7;
			int ev = (val & 0xfff);
			if (ea == 0x6) {
				ev = ev & 0xff;
				if (ev > 100)
					ev = 100;
			}
			if ("jjzl".equalsIgnoreCase(JkSlaver.fzdm) && mcuIdx == 0 && ea == 2) {
				ev *= 2;
			}
			site.sv[mcuIdx][ea] = ev;
			// A setpoint word leaves the control word as 1 in zl index 0.
			val = 1;// 控制字
		}
		site.zl[mcuIdx][idx++] = val;// 控制字

		for (; idx < 0xd; idx++) {
			val = dis.readShort() & 0xffff;
			// For site YYXQ, index 10 of address 1 only drives the dmps flag and is not written to
			// site.zl.
			if ("YYXQ".equalsIgnoreCase(site.code) && rBuf[0] == 1 && idx == 10) {//如果启动DMPS
				if (dmpsTest && val < dmpsMax) {
					dmps = true;
					CommPortUtil.log.info("dmps=" + dmps);
				} else
					dmps = false;
				CommPortUtil.log.info("dmps:max={}, gw11={}, dmps={}", dmpsTest + "/" + dmpsMax, String.format("%04x", val), dmps);
			} else {
				ov = val;
				// Points listed in site.qszl are stored as -2 regardless of the reading.
				if (site.qszl.contains(String.format("%d.%d", mcuAddr, idx)))
					val = -2;
				else {
					if (val == 0xfeef)//不支持的数据
						val = -1;
					else
						val = this.xzv(sBuf[0], idx, val);

					if ("jjzl".equalsIgnoreCase(JkSlaver.fzdm) && mcuIdx == 0 && idx == 10) {
						val = -1;
					}
				}
				// 配置了流量计的机组，流量值由流量计读取
				boolean ignoreVal=false;
				// Index 1 is left untouched for units that have a flow meter configured, because
				// work() fills it from the meter.
				if (idx == 1 && lljMeta != null) {
					for (byte[] llj : lljMeta) {
						if (mcuAddr == llj[0]) {
							ignoreVal=true;
							break;
						}
					}
				}
				if(!ignoreVal)
					site.zl[mcuIdx][idx] = val;
			}
		}
		// Index 13 is a single byte, so the "unsupported" marker here is 0xff rather than 0xfeef.
		val = dis.read() & 0xff;
		ov = val;
		if (site.qszl.contains(String.format("%d.%d", mcuAddr, idx)))
			val = -2;
		else {
			if (val == 0xff)//不支持的数据
				val = -1;
			else
				val = this.xzv(sBuf[0], idx, val);
		}
		if (log.isInfoEnabled())
			log.info(String.format("%d.%d=%d/%d", mcuAddr, idx, ov, val));
		site.zl[mcuIdx][idx++] = val;
		dis.close();
		if (log.isInfoEnabled())
			log.info(mcuAddr + ":" + Arrays.toString(site.zl[mcuIdx]));
		return rBuf;
	}

	@Override
	public void run() {
		// Queues are sized by areaCount, so mcuIdx passed to do_fixRead must stay below it.
		this.jzkgCache = new DatQueu[site.areaCount];
		this.jzskgCache = new DatQueu[site.areaCount];
		for (int i = 0; i < jzkgCache.length; i++)
			jzkgCache[i] = new DatQueu();
		for (int i = 0; i < jzskgCache.length; i++)
			jzskgCache[i] = new DatQueu();
		log.info(String.format("%s，启动成功！", this));
		work();
		log.info(String.format("%s，停止成功！", this));
	}

	/**
	 * Seven setpoint labels, split on commas or colons, indexed by slot in step with sv_cd.
	 */
	public static String[] sv_fn = "增压泵起始频率:循环泵起始频率:二网系统压力:二网回水压力:二网供温:二网回温:调节阀开度"
			.split(",|:");
	public static String[] sv_cd = "zp2,xp2,gy2,hy2,gw2,hw2,kd2".split(",");

	/**
	 * Starts at -1 so the first read_sv call builds the request list and loads stored setpoints.
	 */
	int read_sv_counter = -1;
	List<byte[]> read_sv_req = new ArrayList<>();

	/**
	 * Builds seven read requests per unit in unit-major order, with register bytes 0x40, 0x42 up
	 * to 0x4c; list position po therefore maps to unit po / 7 + 1 and slot po % 7, so po 9 is unit
	 * 2, register 0x44.
	 */
	void read_sv_req_init() {
		read_sv_req.clear();
		for (int i = 0; i < site.areaCount; i++) {
			int fc = 0x40;
			for (int j = 0; j < mcuSlotNum; fc += 2, j++) {
				byte[] sBuf = { (byte) (i + 1), 0x50, (byte) fc, 0x02, 0, 0 };
				CRC16.pad_modbus_crc16(sBuf);
				read_sv_req.add(sBuf);
				CommPortUtil.log.info("read_sv:" + HexUtil.hexEnc(sBuf));
			}
		}
	}

	/**
	 * Positions of setpoint reads that failed, retried oldest first; the same position can appear
	 * more than once.
	 */
	List<Integer> read_sv_failure = new ArrayList<>();

	/**
	 * Reads one setpoint per call, walking the request list round-robin. Once the first full pass
	 * is done, a pending failure is retried in place of the next position. A changed value updates
	 * site.sv and is saved to Redis under the slot code followed by the unit address, for example
	 * "gy23" for slot 2 of unit 3.
	 */
	void read_sv(final SerialPort serialPort) throws Exception {
		if (this.read_sv_counter < 0) {
			this.read_sv_req_init();
			// Replaces site.sv with the values kept in Redis, so readings start from the last
			// saved state.
			this.site.sv = Updator.read_jz_sdz_redis(this.site.areaCount);
			for (int i = 0; i < this.site.sv.length; i++)
				CommPortUtil.log.info("sv" + i + "=" + Arrays.toString(this.site.sv[i]));
		}
		this.read_sv_counter++;
		int po = this.read_sv_counter % this.read_sv_req.size();
		// 第一轮读完后，优先复读失败的设定值
		if (read_sv_counter > this.read_sv_req.size() && !read_sv_failure.isEmpty()) {
			int failedPo = read_sv_failure.remove(0);
			CommPortUtil.log.info("复读设定值:{},{}->{}:", this.read_sv_counter, po, failedPo, read_sv_failure.toString());
			po = failedPo;
		}
		// Restarts the counter before the next increment could overflow.
		if (this.read_sv_counter >= Integer.MAX_VALUE)
			this.read_sv_counter = 0;
		byte[] sBuf = read_sv_req.get(po);
		byte[] rBuf = new byte[4];
		final int jzid = sBuf[0] - 1;
		final int jzdz = sBuf[0];
		final int sjid = po % mcuSlotNum;
		try {
			int len = CommPortUtil.sendAndRecv(serialPort, sBuf, rBuf, recvTimeout);
			if (len == rBuf.length && sBuf[0] == rBuf[0]) {
				// The reply is address, one byte, then the value as a big-endian word in bytes 2
				// and 3.
				int sv = (rBuf[2] & 0xff) << 8 | (rBuf[3] & 0xff);
				// 调节阀开度
				if (sBuf[2] == 0x4c) {
					sv &= 0x7f;
					if (sv > 100)
						sv = 100;
				}
				if ("jjzl".equalsIgnoreCase(site.code)) {
					if (sBuf[0] == 1 && sBuf[2] == 0x44)
						sv = sv * 2;
				} else if ("yyxq".equalsIgnoreCase(site.code)) {
					if (sBuf[0] == 1 && sBuf[2] == 0x44)
						sv = sv * 2;
				}
				if (site.sv[jzid][sjid] != sv) {
					int ov = site.sv[jzid][sjid];
					site.sv[jzid][sjid] = sv;
					String key = sv_cd[sjid] + jzdz;
					Updator.save_jz_sdz_redis(key, sv);
					CommPortUtil.log.info(String.format("读取设定值：%d机组%s%s=%d -> %d", jzdz, sv_fn[sjid], key, ov, sv));
				}
			} else {
				log.error(String.format("读取设定值失败：通讯异常"));
				read_sv_failure.add(po);
			}
		} catch (Exception e) {
			log.error(String.format("读取设定值错误:[%d]机组%s[%s]指令%s",
					jzdz, sv_fn[sjid], Hex.encodeHexString(sBuf), e.getMessage()));
			read_sv_failure.add(po);
		}

	}

	// 保存机组记录到数据文件
	boolean wk_save_dat(int mcuNo, long time) {
		// Name is the site code, unit number in hex, year and month of the record time, and record
		// length in hex, giving one file per unit per month.
		String fn = String.format("%1$s-%2$02x-%3$tY%3$tm.r%4$02x",
				site.code, mcuNo, time, hdr.rlen);
		// Note that hdr is shared by all units, so writing a header also changes hdr.btime for
		// later files.
		File datFile = new File(dataDir, fn);
		try {
			int idx = mcuNo - 1;
			int[] record = ArrayUtils.addAll(site.zl[idx], site.sv[idx]);
			int id = Hdr.calRecordId(time, hdr);
			long addr = Hdr.calRecordAddr(id, hdr);
			byte[] buf = H40.encodeRecord(hdr, record);
			if (!datFile.exists()) {
				if (!datFile.getParentFile().exists())
					datFile.getParentFile().mkdirs();
				hdr.btime = time;
				H40.writeHeader(datFile, hdr);
			}
			H40.write(datFile, addr, buf);
			if (log.isDebugEnabled())
				log.debug(String.format("保存[%1$tm:%1$ts.%1$tS]数据到[%2$s]成功:", time, fn));
			return true;
		} catch (Exception e) {
			log.error(String.format("保存[%1$tm:%1$ts.%1$tS]数据到[%2$s]失败:", time, fn), e);
			return false;
		}
	}

	byte[][] lljMeta;

	/**
	 * Parses the "lljMeta" property into {unit, meter address, meter type} triples; "2:11.1,0:12"
	 * gives {2,11,1} and {0,12,0}. Type defaults to 0, unit 0 marks the meter whose reading goes
	 * to index 14 of every unit, and numbers above 127 fail in Byte.parseByte. Without the
	 * property lljMeta stays null.
	 */
	void getLljMeta() {
		String llj = StringUtils.trimToNull(System.getProperty("lljMeta"));
		if (llj != null) {
			Pattern p = Pattern.compile("([0-9]+)\\:([0-9]+)(\\.[0-9]+)?");
			Matcher m = p.matcher(llj);
			List<byte[]> list = new ArrayList<>();
			while (m.find()) {
				final byte lljdz = Byte.parseByte(m.group(2));
				final byte jzh = Byte.parseByte(m.group(1));
				byte lljlx = 0;
				if (StringUtils.isNotEmpty(m.group(3)))
					lljlx = Byte.parseByte(m.group(3).substring(1));
				list.add(new byte[] { jzh, lljdz, lljlx });
				CommPortUtil.log.info(String.format("%d#机组的流量计地址为%s，类型：%s", jzh, lljdz,
						lljlx));
			}
			lljMeta = new byte[list.size()][];
			for (int i = 0; i < list.size(); i++) {
				lljMeta[i] = list.get(i);
				CommPortUtil.log.info("lljMeta.inited:{}", HexUtil.hexEnc(lljMeta[i]));
			}
		}
	}

	void work_2() {
		try {
			getLljMeta();
			final int c = 2 + site.areaCount + (lljMeta == null ? 0 : lljMeta.length);
			if ((5000 / c) > delayMills)
				delayMills = 5000 / c;
			CommPortUtil.log.info("机组数：" + site.areaCount + ",延迟：" + delayMills);
		} catch (Exception e) {
			CommPortUtil.log.error("启动失败：", e);
			System.exit(2);
		}
		SerialPort serialPort = null;
		int seq_fixread = 0;
		while (true)
			try {
				Thread.currentThread().sleep(delayMills);
				if (serialPort == null) {
					if (StringUtils.isEmpty(com))
						try {
							com = zl_autoCheckDevPort();
						} catch (Exception e) {
						}
					serialPort = CommPortUtil.openSerialPort(com, 1000);
				} else {
					if (rtCmdReq != null) {
						try {
							rtCmdRes = new byte[32];
							final int len = CommPortUtil.sendAndRecv(serialPort, rtCmdReq, rtCmdRes,
									this.recvTimeout);
							rtCmdRes = Arrays.copyOfRange(rtCmdRes, 0, len);
						} catch (Exception e) {
							log.error("执行指令出错:", e);
						} finally {
							rtCmdReq = null;
							Thread.currentThread().sleep(this.delayMills);
						}
					} else {
						this.read_sv(serialPort);
					}

					// Reads one unit per pass, cycling through addresses 1 to areaCount.
					final int i = seq_fixread++ % site.areaCount;
					final int jzdz = i + 1;
					final byte[] sBuf = encFixRead((byte) jzdz);
					byte[] rBuf = new byte[32];
					// Record time is rounded down to a multiple of site.cycle.
					this.site.zlTime[jzdz - 1] = System.currentTimeMillis() / this.site.cycle * this.site.cycle;
					rBuf = this.do_fixRead(serialPort, 1000, i, sBuf, rBuf);

					Thread.currentThread().sleep(this.delayMills);
					if (rBuf == null) {
					} else if (Jxkz.isInJxsd(jzdz) && this.site.sOn[i]) {
						CommPortUtil.send(serialPort, Formular.encZlKgReq((byte) jzdz));
						Thread.currentThread().sleep(this.delayMills);
					} else if (!this.site.sOn[i]) {
						CommPortUtil.send(serialPort, Formular.encZlKgReq((byte) jzdz));
						Thread.currentThread().sleep(this.delayMills);
					}
					int ll = -1;
					for (byte[] llj : lljMeta) {
						if (llj[0] != jzdz)
							continue;
						switch (llj[2]) {
						case 0:
							break;
						case 1:
							ll = LljUtil.tx485_read_SsLl_P2(serialPort, llj[1]);
							break;
						}
						ll = LljUtil.tx485_read_SsLl_MBmag(serialPort, llj[1]);
						site.zl[llj[0] - 1][1] = ll;
						Thread.currentThread().sleep(this.delayMills);
						break;
					}
					if (1 == jzdz) {
						for (byte[] llj : lljMeta) {
							if (llj[0] != 0)
								continue;
							switch (llj[2]) {
							case 0:
								break;
							case 1:
								ll = LljUtil.tx485_read_SsLl_P2(serialPort, llj[1]);
								break;
							}
							ll = LljUtil.tx485_read_SsLl_MBmag(serialPort, llj[1]);
							for (int j = 0; j < site.areaCount; j++)
								site.zl[j][14] = ll;
							Thread.currentThread().sleep(this.delayMills);
							break;
						}
					}
					int clock = calClock(null);
					if (clock != do_FixIdle_clock) {
						do_FixIdle(serialPort, clock);
						do_FixIdle_clock = clock;
					}
				}
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				CommPortUtil.log.error("数据采集异常:" + e.getMessage(), e);
			}
		if (serialPort != null)
			serialPort.close();
	}

	/**
	 * Main polling loop, run until the thread is interrupted. Any exception escaping the per-step
	 * handlers, including a failure to open the port, ends the process with status 2.
	 */
	void work() {
		SerialPort serialPort = null;

		int c = 2 + site.areaCount;
		this.getLljMeta();
		if (lljMeta != null)
			c += lljMeta.length;
		// Spreads roughly five seconds over every device on the bus plus two extra frames: with 1
		// unit and no meter, c is 3 and the delay rises to 1666 ms; with 4 units and 2 meters, 625
		// ms is below the 750 default, which stays.
		int delayMillsCalc = 5000 / c;
		if (delayMillsCalc > delayMills)
			delayMills = delayMillsCalc;
		CommPortUtil.log.info("机组数：" + site.areaCount + ",延迟：" + delayMills + ", 超时:" + recvTimeout);
		while (!Thread.interrupted())
			try {
				if (serialPort == null) {
					if (StringUtils.isEmpty(com))
						try {
							com = zl_autoCheckDevPort();
						} catch (Exception e) {
						}
					serialPort = CommPortUtil.openSerialPort(com, 1000);
				} else {
					for (int i = 0; i < site.areaCount; i++) {
						int jzdz = i + 1;
						Thread.currentThread().sleep(delayMills);
						log.info("机组固定读：" + jzdz);
						final byte[] sBuf = encFixRead((byte) jzdz);
						byte[] rBuf = new byte[28];
						log.debug("1");
						lock.lock();
						log.debug("2");
						// Rounds the current time down to a multiple of site.cycle; with a cycle
						// of 60000, a time of 125000 becomes 120000, so records from the same
						// cycle share one file slot.
						this.site.zlTime[i] = System.currentTimeMillis() / this.site.cycle * this.site.cycle;
						log.debug("e");
						try {
							rBuf = this.do_fixRead(serialPort, 1000, i, sBuf, rBuf);
							// Inside the maintenance window a running unit gets a switch request;
							// outside it, a stopped unit gets one when Jxkz reports it or its
							// kztKg bit is set.
							if (Jxkz.isInJxsd(jzdz)) {
								Jxkz.setJxtjbz(jzdz);
								if (this.site.sOn[i]) {
									Thread.currentThread().sleep(this.delayMills);
									CommPortUtil.sendAndRecv(serialPort, Formular.encZlKgReq((byte) jzdz),
											new byte[3], 1000);
								}
							} else if (!this.site.sOn[i] && (Jxkz.isJxtj(jzdz) || this.isKztStarted(jzdz))) {
								Thread.currentThread().sleep(this.delayMills);
								CommPortUtil.sendAndRecv(serialPort, Formular.encZlKgReq((byte) jzdz),
										new byte[3], 1000);
							}
						} catch (Exception e) {
							log.error(String.format("固定读异常:S[%s],R[%s]：", Hex.encodeHexString(sBuf),
									Hex.encodeHexString(rBuf)), e);
							// A failed read marks the control word as -1 for this unit.
							site.zl[i][0] = -1;
						} finally {
							// Signalled on failure as well, so awaitFixReadDat callers are always
							// released.
							lkOk_FixRead.signalAll();
							lock.unlock();
						}
						if (log.isDebugEnabled())
							log.debug(StringUtils.join(ArrayUtils.toObject(site.zl[i]), ","));
						// 读取流量计，-2 为异常
						// 有流量计
						if (this.lljMeta != null) {
							log.info("读取流量计...." + jzdz);
							// Only the first entry for this unit is read; type 1 uses the P2
							// reader and every other type the MBmag reader. A failed read stores
							// -1.
							for (byte[] llj : lljMeta) {
								if (llj[0] != jzdz)
									continue;
								Thread.currentThread().sleep(delayMills);
								int ll = -1;
								try {
									switch (llj[2]) {
									case 1:
										ll = LljUtil.tx485_read_SsLl_P2(serialPort, llj[1]);
										break;
									default:
										ll = LljUtil.tx485_read_SsLl_MBmag(serialPort, llj[1]);
									}
								} catch (Exception e) {
									CommPortUtil.log.info("{}机组流量异常={}:" + e.getMessage(), llj[0], ll);
								}
								CommPortUtil.log.info("{}机组流量={}", llj[0], ll);
								site.zl[llj[0] - 1][1] = ll;

								break;
							}

							// The total-flow meter, entered with unit 0, is read once per round,
							// alongside unit 1.
							if (jzdz == 1)
								for (byte[] llj : lljMeta) {
									log.info("读取总流量..{}..{},{},{}..", jzdz, llj[0], llj[1], llj[2]);
									if (llj[0] != 0)
										continue;
									Thread.currentThread().sleep(delayMills);
									int ll = -1;
									try {
										switch (llj[2]) {
										case 1:
											ll = LljUtil.tx485_read_SsLl_P2(serialPort, llj[1]);
											log.info("读取总流量..tx485_read_SsLl_P2...");
											break;
										default:
											log.info("读取总流量..tx485_read_SsLl_MBmag...");
											ll = LljUtil.tx485_read_SsLl_MBmag(serialPort, llj[1]);
										}
									} catch (Exception e) {
										CommPortUtil.log.info("{}机组流量异常={}:" + e.getMessage(), llj[0], ll);
									}
									CommPortUtil.log.info("{}机组流量={}", llj[0], ll);
									for (int j = 0; j < site.areaCount; j++)
										site.zl[j][14] = ll;

									break;
								}
						}
						this.wk_save_dat(jzdz, site.zlTime[i]);
					}

					if (this.rtCmdReq != null) {
						Thread.currentThread().sleep(delayMills);
						log.info("控制命令");
						lock.lock();
						try {
							this.rtCmdRes = new byte[32];
							// The command's first byte is taken as the unit address: a running
							// unit has its kztKg bit cleared, a stopped one has it set. An address
							// of 0 or above areaCount throws here and is logged, and the waiter is
							// still signalled.
							if (this.site.sOn[this.rtCmdReq[0] - 1])
								this.kztClose(this.rtCmdReq[0]);
							else
								this.kztStart(this.rtCmdReq[0]);
							final int len = CommPortUtil.sendAndRecv(serialPort, rtCmdReq, rtCmdRes,
									this.recvTimeout);
							this.rtCmdRes = Arrays.copyOfRange(this.rtCmdRes, 0, len);
						} catch (Exception e) {
							log.error("执行指令出错:", e);
						} finally {
							// Cleared before signalling so the next round does not resend it.
							rtCmdReq = null;
							this.lkOk_RtCmd.signalAll();
							lock.unlock();
						}
					} else
						try {
							this.read_sv(serialPort);
						} catch (Exception e) {
							log.error("初始化读取各机组设定值异常", e);
						}

					// do_FixIdle_clock starts at 0, so the first idle frame goes out at startup
					// except during the first slot after midnight.
					int clock = calClock(null);
					if (clock != do_FixIdle_clock) {
						do_FixIdle(serialPort, clock);
						do_FixIdle_clock = clock;
					}
				}
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				log.error("执行异常：", e);
				System.exit(2);
			}
		if (serialPort != null)
			serialPort.close();
		log.info("执行结束，退出！" + this.getClass().getSimpleName());
	}

	/**
	 * Bit n holds the started flag for unit n; 0xff starts with bits 0 to 7 set. For example
	 * kztClose(3) turns 0xff into 0xf7 and isKztStarted(3) then returns false.
	 */
	int kztKg = 0xff;
	int do_FixIdle_clock;

	public boolean isKztStarted(int jzh) {
		final int bit = (this.kztKg >> jzh) & 1;
		return bit == 1;
	}

	public void kztClose(int jzh) {
		final int m = ~(1 << jzh);
		this.kztKg &= m;
	}

	public void kztStart(int jzh) {
		this.kztKg |= (1 << jzh);
	}

}
