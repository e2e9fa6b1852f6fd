/*
 * Stand-in for the Game Ring server (not the real one, not rebuilt in full): a plain socket.io
 * server on netty-socketio that lets GameRingManagerWS play two-player games here. It listens on
 * 127.0.0.3:80, where stubs/hosts points game-server.example. Written from the client's code:
 * the connection query (uid, name, gid, ver, subj), the JSON strings it sends
 * (registerPlayerAndPlay, letterSelected, finishedRound, ready4nextRound, ppong) and the JSON
 * objects it reads (gameCreated, gameJoined, startRound, duringRound, roundFinished,
 * roundAnswers, gameAborted, errorFound).
 */
package stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class GameRingServer
{
	/** The client's code for a game number that is not open for joining. */
	static final String ERR_GAME_NOT_FOUND = "101";

	private static class Player
	{
		SocketIOClient client;
		String uid;
		String name;
		Game game;
	}

	private static class Game
	{
		String gid;
		boolean isPrivate;
		String subj;
		int round = 0;
		Player host;
		final List<Player> players = new ArrayList<Player>();
		final Map<String, Map<String, Object>> results = new LinkedHashMap<String, Map<String, Object>>();
		final Set<String> ready = new HashSet<String>();
	}

	private final ObjectMapper json = new ObjectMapper();
	private final Random random = new Random();
	private final Map<UUID, Player> players = new HashMap<UUID, Player>();
	private final Map<String, Game> games = new HashMap<String, Game>();
	private SocketIOServer server;

	public synchronized void start()
	{
		Configuration config = new Configuration();
		config.setHostname("127.0.0.3");
		config.setPort(80);
		config.getSocketConfig().setReuseAddress(true);
		server = new SocketIOServer(config);
		server.addConnectListener(this::connected);
		server.addDisconnectListener(this::disconnected);
		server.addEventListener("registerPlayerAndPlay", String.class, (c, data, ack) -> register(c, read(data)));
		server.addEventListener("letterSelected", String.class, (c, data, ack) -> letterSelected(c, read(data)));
		server.addEventListener("finishedRound", String.class, (c, data, ack) -> finishedRound(c, read(data)));
		server.addEventListener("ready4nextRound", String.class, (c, data, ack) -> ready(c));
		// the client's answer to a "pping" keep-alive: the connection is alive, nothing else to do
		server.addEventListener("ppong", String.class, (c, data, ack) -> { });
		server.start();
	}

	/** Not synchronized: stopping waits for the handlers of the last disconnects. */
	public void stop()
	{
		if (server != null)
			server.stop();
		server = null;
		synchronized (this)
		{
			players.clear();
			games.clear();
		}
	}

	private Map<String, Object> read(String data) throws Exception
	{
		@SuppressWarnings("unchecked")
		Map<String, Object> map = json.readValue(data, Map.class);
		return map;
	}

	private static Map<String, Object> obj(Object... keysAndValues)
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String)keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	private synchronized void connected(SocketIOClient client)
	{
		Player p = new Player();
		p.client = client;
		p.uid = client.getHandshakeData().getSingleUrlParam("uid");
		p.name = client.getHandshakeData().getSingleUrlParam("name");
		players.put(client.getSessionId(), p);
	}

	/** A player who leaves a game ends it: the others get gameAborted. */
	private synchronized void disconnected(SocketIOClient client)
	{
		Player p = players.remove(client.getSessionId());
		if (p == null || p.game == null)
			return;
		Game g = p.game;
		games.remove(g.gid);
		for (Player other : g.players)
		{
			other.game = null;
			if (other != p)
				other.client.sendEvent("gameAborted", obj("gid", g.gid));
		}
	}

	/**
	 * isPrivate: a new private game under a fresh 4-digit number (gameCreated). A gid: join that
	 * waiting game (gameJoined with the game's subjects) or errorFound 101. Neither: pair with a
	 * waiting public game, or wait for one.
	 */
	private synchronized void register(SocketIOClient client, Map<String, Object> req)
	{
		Player p = players.get(client.getSessionId());
		if (p == null || p.game != null)
			return;
		p.uid = String.valueOf(req.get("uid"));
		p.name = String.valueOf(req.get("name"));
		String gid = req.get("gid") == null ? "" : req.get("gid").toString();
		String subj = req.get("subj") == null ? "" : req.get("subj").toString();
		if (Boolean.TRUE.equals(req.get("isPrivate")))
		{
			Game g = newGame(true, subj, p);
			client.sendEvent("gameCreated", obj("gid", g.gid, "subj", g.subj));
			return;
		}
		Game g = null;
		if (gid.length() > 0)
		{
			g = games.get(gid);
			if (g == null || !g.isPrivate || g.players.size() >= 2)
			{
				client.sendEvent("errorFound", obj("err", ERR_GAME_NOT_FOUND));
				return;
			}
		}
		else
		{
			for (Game open : games.values())
				if (!open.isPrivate && open.players.size() < 2)
					g = open;
			if (g == null)
			{
				newGame(false, subj, p);
				return;
			}
		}
		g.players.add(p);
		p.game = g;
		client.sendEvent("gameJoined", obj("gid", g.gid, "subj", g.subj));
		startRound(g);
	}

	private Game newGame(boolean isPrivate, String subj, Player p)
	{
		Game g = new Game();
		do
			g.gid = Integer.toString(1000 + random.nextInt(9000));
		while (games.containsKey(g.gid));
		g.isPrivate = isPrivate;
		g.subj = subj;
		g.players.add(p);
		p.game = g;
		games.put(g.gid, g);
		return g;
	}

	/** The game's creator picks the first letter; then the players take turns. */
	private void startRound(Game g)
	{
		g.round++;
		g.results.clear();
		g.ready.clear();
		g.host = g.players.get((g.round - 1) % g.players.size());
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Player p : g.players)
			list.add(obj("uid", p.uid, "name", p.name));
		send(g, "startRound", obj("hostUID", g.host.uid, "game", g.gid, "players", list));
	}

	private synchronized void letterSelected(SocketIOClient client, Map<String, Object> req)
	{
		Player p = players.get(client.getSessionId());
		if (p == null || p.game == null || p.game.host != p)
			return;
		send(p.game, "duringRound", obj("hostUID", p.uid, "letter", req.get("letter")));
	}

	/**
	 * The first to finish ends the round for the others (roundFinished); once every player's
	 * answers are in, all get them (roundAnswers).
	 */
	private synchronized void finishedRound(SocketIOClient client, Map<String, Object> req)
	{
		Player p = players.get(client.getSessionId());
		if (p == null || p.game == null || p.game.results.containsKey(p.uid))
			return;
		Game g = p.game;
		if (g.results.isEmpty())
			for (Player other : g.players)
				if (other != p)
					other.client.sendEvent("roundFinished", obj("gid", g.gid, "uid", p.uid));
		g.results.put(p.uid, obj("uid", p.uid, "name", p.name, "time", req.get("time"),
				"round", g.round, "words", req.get("words"), "corrects", req.get("corrects")));
		if (g.results.size() == g.players.size())
			send(g, "roundAnswers", obj("gid", g.gid, "results", new ArrayList<Object>(g.results.values())));
	}

	/** The next round starts when every player is ready for it. */
	private synchronized void ready(SocketIOClient client)
	{
		Player p = players.get(client.getSessionId());
		if (p == null || p.game == null)
			return;
		p.game.ready.add(p.uid);
		if (p.game.ready.size() == p.game.players.size())
			startRound(p.game);
	}

	private static void send(Game g, String event, Object data)
	{
		for (Player p : g.players)
			p.client.sendEvent(event, data);
	}
}
