/*
 * Turns one spoken Korean query into a command type, a parameter object and a reply text for a
 * speech balloon. handleCommand tries a fixed chain of keyword handlers, and the first one that
 * finds its keyword writes the three result fields and stops the chain. The alarm and sleep
 * handlers send the text before their keyword through parseTimeExpression, which is built on
 * parseNumberBefore and gives epoch milliseconds. The call and run handlers look up the spoken
 * name in the device contacts or in a private copy of the app list. Callers read the results
 * through the getters after handleCommand has run.
 */
package com.peltazo.blackbox.ui.browser;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.animation.DateTime;
import com.qualavik.appframework.animation.StringUtil;
import com.qualavik.appframework.command.ThreadCommand;
import com.peltazo.blackbox.ui.browser.InstalledAppsCommand.AppEntry;

import java.util.ArrayList;
import java.util.Iterator;

public class SpeechCommandParser extends ThreadCommand {
	/**
	 * Unknown is used both when nothing matched and when a keyword matched but its argument was
	 * missing or not found.
	 */
	public enum CommandType {
		Unknown, Search, Music, Idle, Call, Run, WakeUp, Sleep
	};

	String query;
	ArrayList<AppEntry> appList;
	CommandType commandType;
	/**
	 * Holds a String for Search, Music and Idle, the phone number for Call, the entry's
	 * getResolveInfo() for Run, and a Long of epoch milliseconds for WakeUp and Sleep.
	 */
	Object commandParams;
	String balloonText;

	public SpeechCommandParser(String query, ArrayList<InstalledAppsCommand.AppEntry> appList) {
		this.query = query;
		// The list is copied, so later changes to the caller's list do not affect findApp.
		this.appList = new ArrayList<AppEntry>(appList);
	}

	/**
	 * Gives local midnight of today plus d whole days, so d=2 adds 172,800,000 ms. The trailing
	 * 1000L makes the product a long.
	 */
	long dayOffsetMillis(int d) {
		DateTime midnight = new DateTime();
		midnight.setToNow();

		midnight.set(0, 0, 0, midnight.monthDay, midnight.month, midnight.year);

		return midnight.toMillis(false) + d * 24 * 60 * 60 * 1000L;
	}

	long parseTimeExpression(String expr, long now) {
		// With spaces removed, patterns match however the recognizer spaced the words. "오늘" is
		// dropped because today is already the default day.
		expr = expr.replace("오늘", "").replace(" ", "");

		DateTime nowTime = new DateTime();
		nowTime.set(now);

		long h, m, s;
		// Relative offsets take precedence over absolute times, e.g. "30분뒤" gives now + 1,800,000
		// ms.
		h = parseNumberBefore("시간뒤", expr, 0);
		// An absent unit reads as 0, so an explicit "0시간뒤" is treated the same as no hours at all.
		if (h == 0) {
			h = parseNumberBefore("시간후", expr, 0);
		}

		m = parseNumberBefore("분뒤", expr, 0);
		if (m == 0) {
			m = parseNumberBefore("분후", expr, 0);
		}

		s = parseNumberBefore("초뒤", expr, 0);
		if (s == 0) {
			s = parseNumberBefore("초후", expr, 0);
		}

		// In "1시간30분뒤" the larger units come first, without a suffix of their own.
		if (h == 0 && (m != 0 || s != 0)) {
			h = parseNumberBefore("시간", expr, 0);
		}
		if (m == 0 && s != 0) {
			m = parseNumberBefore("분", expr, 0);
		}

		// For "1시간30분뒤", m=30 and then h=1, which gives now + 5,400,000 ms.
		if (h != 0 || m != 0 || s != 0) {
			return now + (h * 3600 + m * 60 + s) * 1000;
		}

		long dayStart = 0;
		if (expr.contains("내일")) {
			dayStart = dayOffsetMillis(1);
		} else if (expr.contains("모레")) {
			dayStart = dayOffsetMillis(2);
		} else if (expr.contains("글피")) {
			dayStart = dayOffsetMillis(3);
		} else {
			// A missing year, month or day defaults to that of now. The month is zero-based, hence
			// +1 here and -1 below.
			long y = parseNumberBefore("년", expr, nowTime.year);
			long mn = parseNumberBefore("월", expr, nowTime.month + 1);
			long d = parseNumberBefore("일", expr, nowTime.monthDay);

			DateTime date = new DateTime();
			date.set((int) d, (int) mn - 1, (int) y);
			dayStart = date.toMillis(false);
		}

		boolean pm = expr.contains("오후");
		// With no hour the result is 0, and both callers read 0 as "no time given".
		long hour = parseNumberBefore("시", expr, -1);
		if (hour == -1)
			return 0;
		// "오후 12시" is noon, already a PM hour.
		hour += (pm && hour < 12 ? 12 : 0);
		long min = parseNumberBefore("분", expr, 0);
		long sec = parseNumberBefore("초", expr, 0);

		// For "내일7시30분" this is tomorrow's midnight + 27,000,000 ms.
		long time = dayStart + (hour * 3600 + min * 60 + sec) * 1000;

		// A time up to 12 hours in the past moves forward 12 hours: "7시" said at 10:00 gives
		// 19:00. A time further in the past is left as it is, and the callers reject it.
		long delta = now - time;
		if (delta > 0 && delta < 12 * 3600 * 1000) {
			time += 12 * 3600 * 1000;
		}

		return time;
	}

	/**
	 * Only the first occurrence of pattern counts. The digits directly before it are read,
	 * scanning backwards: in "3시30분" with "분", n=4 and f=2, which gives 30. A pattern at index 0
	 * or with no digits before it gives the default, and a digit run too long for an int makes
	 * Integer.valueOf throw.
	 */
	long parseNumberBefore(String pattern, String expr, long defaultValue) {
		int n = expr.indexOf(pattern);
		if (n < 1)
			return defaultValue;
		int f = n;
		while (f > 0 && Character.isDigit(expr.charAt(f - 1))) {
			f--;
		}

		if (f == n)
			return defaultValue;

		return Integer.valueOf(expr.substring(f, n));
	}

	String formatRemaining(long t, long now) {
		DateTime nowTime = new DateTime();
		nowTime.set(now);

		DateTime dt = new DateTime();
		dt.set(t);

		// Truncated to whole seconds, so 90,500 ms gives "1분 30초 후". Under an hour the text is
		// relative; otherwise only the date parts that differ from now are shown.
		int dd = (int) ((t - now) / 1000);
		int mm = dd / 60;
		int ss = dd - mm * 60;

		if (mm < 60) {
			if (mm == 0) {
				return ss + "초 후";
			} else if (ss == 0) {
				return mm + "분 후";
			} else {
				return mm + "분 " + ss + "초 후";
			}
		}

		// Only the date parts that differ from now are prefixed, so a time later today shows just
		// the clock part.
		if (nowTime.year == dt.year) {
			if (nowTime.month == dt.month) {
				if (nowTime.monthDay == dt.monthDay) {
					return formatTime(dt);
				} else {
					return dt.monthDay + "일 " + formatTime(dt);
				}
			} else {
				return (dt.month + 1) + "월 " + dt.monthDay + "일 " + formatTime(dt);
			}
		} else {
			return dt.year + "년 " + (dt.month + 1) + "월 " + dt.monthDay + "일 " + formatTime(dt);
		}
	}

	/**
	 * 7:05:00 gives "7시 5분", and 7:00:00 gives "7시".
	 */
	String formatTime(DateTime dt) {
		String ttl = dt.hour + "시";
		if (dt.minute == 0 && dt.second == 0)
			return ttl;
		if (dt.second == 0) {
			ttl += " " + dt.minute + "분";
		} else {
			ttl += " " + dt.minute + "분 " + dt.second + "초";
		}
		return ttl;
	}

	/**
	 * The keyword must have at least one character before it. At index 0 this returns false so
	 * later handlers can try, while " 검색" trims to empty and ends as Unknown with a prompt.
	 */
	boolean handleSearch(String query) {
		int n = query.indexOf("검색");
		if (n >= 1) {
			String expr = query.substring(0, n).trim();
			if (expr.length() == 0) {
				commandType = CommandType.Unknown;
				balloonText = "검색어가 없습니다.";
				return true;
			}

			commandType = CommandType.Search;
			commandParams = expr;
			return true;
		}
		return false;
	}

	boolean handleMusic(String query) {
		int n = query.indexOf("노래");
		if (n >= 1) {
			String expr = query.substring(0, n).trim();
			if (expr.length() == 0) {
				commandType = CommandType.Unknown;
				balloonText = "가수 이름이나 노래 제목을 말하세요.";
			} else {
				balloonText = "제가 한곡 골랐어요";
				commandType = CommandType.Music;
				commandParams = expr;
			}
			return true;
		}
		return false;
	}

	/**
	 * Unlike the other handlers, the keyword may be at index 0, and the whole query becomes the
	 * parameter.
	 */
	boolean handleIdle(String query) {
		int n = query.indexOf("심심");
		if (n < 0)
			return false;

		commandType = CommandType.Idle;
		commandParams = query;
		balloonText = "심심할땐~~";
		return true;
	}

	boolean handleCall(String query) {
		int n = query.indexOf("전화");
		if (n < 1)
			return false;

		String name = query.substring(0, n).trim();
		if (name.length() == 0) {
			commandType = CommandType.Unknown;
			balloonText = "이름도 함께 말해 주세요.";
			return true;
		}

		// Each replace removes every occurrence anywhere in the name, not only a trailing
		// particle. "엄마에게 전화" leaves "엄마".
		name = name.replace("에게", "");
		if (name.length() == 0) {
			commandType = CommandType.Unknown;
			balloonText = "이름도 함께 말해 주세요.";
			return true;
		}

		name = name.replace("께", "");
		if (name.length() == 0) {
			commandType = CommandType.Unknown;
			balloonText = "이름도 함께 말해 주세요.";
			return true;
		}

		name = name.replace("한테", "").trim();
		if (name.length() == 0) {
			commandType = CommandType.Unknown;
			balloonText = "이름도 함께 말해 주세요.";
			return true;
		}

		// Null means no contact matched or the lookup failed.
		String no = findContactNumber(name);
		if (no == null) {
			commandType = CommandType.Unknown;

			balloonText = name;
			// The object particle appended to the name depends on StringUtil.hasLetterBottom.
			if (StringUtil.hasLetterBottom(name)) {
				balloonText += "을 찾을 수 없습니다.";
			} else {
				balloonText += "를 찾을 수 없습니다.";
			}

			return true;
		}

		commandType = CommandType.Call;
		commandParams = no;
		return true;
	}

	boolean handleRun(String query) {
		int n = query.indexOf("실행");
		if (n < 1)
			return false;

		String name = query.substring(0, n).trim();
		if (name.length() == 0) {
			commandType = CommandType.Unknown;
			balloonText = "앱이름도 함께 말해 주세요.";
			return true;
		}

		// The first app in list order whose name contains the spoken text wins.
		AppEntry app = findApp(name);
		if (app == null) {
			commandType = CommandType.Unknown;
			balloonText = name + " 앱이 없습니다.";
			return true;

		}

		commandType = CommandType.Run;
		commandParams = app.getResolveInfo();

		return true;
	}

	AppEntry findApp(String name) {
		Iterator<AppEntry> iterator = appList.iterator();
		while (iterator.hasNext()) {
			AppEntry e = iterator.next();
			if (e.getName().contains(name))
				return e;
		}
		return null;
	}

	boolean handleWakeUp(String query) {
		int n = query.indexOf("알람");
		// The keyword may be at any position, and the text before it is the time expression.
		if (n == -1)
			return false;

		long now = System.currentTimeMillis();
		long t = parseTimeExpression(query.substring(0, n), now);
		if (t == 0) {
			commandType = CommandType.Unknown;
			balloonText = "몇 시에 알람등록 할까요?";
		} else if (t < now) {
			commandType = CommandType.Unknown;
			balloonText = "이미 지난 시간입니다.";
		} else {
			commandType = CommandType.WakeUp;
			commandParams = t;

			balloonText = formatRemaining(t, now) + "에 알람이 등록되었습니다.";
		}

		return true;
	}

	public String getBalloonText() {
		return balloonText;
	}

	public Object getCommandParams() {
		return commandParams;
	}

	public CommandType getSpeechCommand() {
		return commandType;
	}

	boolean handleSleep(String query) {
		// Spaces are removed first, so "잠 자기" still matches.
		query = query.replace(" ", "");
		int n = query.indexOf("잠자기");
		if (n == -1)
			return false;

		long now = System.currentTimeMillis();
		long t = parseTimeExpression(query.substring(0, n), now);
		if (t == 0) {
			commandType = CommandType.Unknown;
			balloonText = "시간을 말씀해 주세요.";
		} else if (t < now) {
			commandType = CommandType.Unknown;
			balloonText = "이미 지난 시간입니다.";
		} else {
			commandType = CommandType.Sleep;
			commandParams = t;

			balloonText = formatRemaining(t, now) + "에 잠자기 모드." + " [미디어볼륨 끄기]" + "[절전]";
		}

		return true;
	}

	/**
	 * Order decides ties: a query containing both "검색" and "알람" becomes Search.
	 */
	@Override
	public void handleCommand() {
		if (handleSearch(query))
			return;
		if (handleMusic(query))
			return;
		if (handleIdle(query))
			return;
		if (handleCall(query))
			return;
		if (handleRun(query))
			return;
		if (handleWakeUp(query))
			return;
		if (handleSleep(query))
			return;

		// When nothing matched, balloonText and commandParams are left as they were.
		commandType = CommandType.Unknown;
	}

	String findContactNumber(String name) {
		SessionManager sm = SessionManager.getInstance();
		Context context = sm.getContext();
		Cursor c = null;
		// LIKE with %name% matches the name anywhere in the display name. The number from the
		// first returned row is used.
		String expr = "display_name like ?";
		String[] selectionArgs = new String[] { "%" + name + "%" };
		String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER };
		try {
			c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
					expr, selectionArgs, null);
			String number = null;
			if (c.moveToFirst()) {
				number = c.getString(0);
			}
			return number;
		} catch (Throwable t) {
			// any lookup failure is treated as "not found"
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}
}
