// Stand-in data for the classifieds site that SiteServer serves on this machine (made-up tables, not
// the site's): regions, states and metros, sub-areas, the home page's category columns, postings, accounts.
package site;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SiteData {

	/** Region, state, metro host, metro name; the sites page lists them in this order. */
	static final String[][] METROS = {
		{"US", "Arizona", "phoenix.craigslist.org", "phoenix"},
		{"US", "Arizona", "tucson.craigslist.org", "tucson"},
		{"US", "California", "losangeles.craigslist.org", "los angeles"},
		{"US", "California", "sacramento.craigslist.org", "sacramento"},
		{"US", "California", "sandiego.craigslist.org", "san diego"},
		{"US", "California", "sfbay.craigslist.org", "SF bay area"},
		{"US", "District of Columbia", "washingtondc.craigslist.org", "washington, DC"},
		{"US", "Florida", "fortlauderdale.craigslist.org", "fort lauderdale"},
		{"US", "Florida", "fortmyers.craigslist.org", "ft myers / SW florida"},
		{"US", "Florida", "miami.craigslist.org", "miami"},
		{"US", "Florida", "orlando.craigslist.org", "orlando"},
		{"US", "Florida", "tampa.craigslist.org", "tampa bay area"},
		{"US", "Florida", "westpalmbeach.craigslist.org", "west palm beach"},
		{"US", "Georgia", "atlanta.craigslist.org", "atlanta"},
		{"US", "Georgia", "savannah.craigslist.org", "savannah"},
		{"US", "Hawaii", "honolulu.craigslist.org", "hawaii"},
		{"US", "Illinois", "chicago.craigslist.org", "chicago"},
		{"US", "Illinois", "springfieldil.craigslist.org", "springfield"},
		{"US", "Massachusetts", "boston.craigslist.org", "boston"},
		{"US", "Massachusetts", "worcester.craigslist.org", "worcester"},
		{"US", "Michigan", "annarbor.craigslist.org", "ann arbor"},
		{"US", "Michigan", "detroit.craigslist.org", "detroit metro"},
		{"US", "Minnesota", "duluth.craigslist.org", "duluth"},
		{"US", "Minnesota", "minneapolis.craigslist.org", "minneapolis / st paul"},
		{"US", "New York", "albany.craigslist.org", "albany"},
		{"US", "New York", "newyork.craigslist.org", "new york city"},
		{"US", "Oregon", "eugene.craigslist.org", "eugene"},
		{"US", "Oregon", "portland.craigslist.org", "portland"},
		{"US", "Texas", "austin.craigslist.org", "austin"},
		{"US", "Texas", "dallas.craigslist.org", "dallas / fort worth"},
		{"US", "Texas", "houston.craigslist.org", "houston"},
		{"US", "Washington", "seattle.craigslist.org", "seattle-tacoma"},
		{"US", "Washington", "spokane.craigslist.org", "spokane"},
		{"Canada", "British Columbia", "vancouver.craigslist.ca", "vancouver"},
		{"Canada", "British Columbia", "victoria.craigslist.ca", "victoria"},
		{"Canada", "Ontario", "ottawa.craigslist.ca", "ottawa"},
		{"Canada", "Ontario", "toronto.craigslist.ca", "toronto"},
		{"Canada", "Quebec", "montreal.craigslist.ca", "montreal"},
	};

	/** Metro host, sub-area code, sub-area title (its sublinks span and the posting area page). */
	static final String[][] SUBAREAS = {
		{"sfbay.craigslist.org", "sfc", "city of san francisco"},
		{"sfbay.craigslist.org", "sby", "south bay area"},
		{"sfbay.craigslist.org", "eby", "east bay area"},
		{"sfbay.craigslist.org", "pen", "peninsula"},
		{"sfbay.craigslist.org", "nby", "north bay / marin"},
		{"sfbay.craigslist.org", "scz", "santa cruz co"},
		{"newyork.craigslist.org", "mnh", "manhattan"},
		{"newyork.craigslist.org", "brk", "brooklyn"},
		{"newyork.craigslist.org", "que", "queens"},
		{"newyork.craigslist.org", "brx", "bronx"},
		{"newyork.craigslist.org", "stn", "staten island"},
		{"newyork.craigslist.org", "jsy", "new jersey"},
		{"losangeles.craigslist.org", "wst", "westside-southbay"},
		{"losangeles.craigslist.org", "sfv", "san fernando valley"},
		{"losangeles.craigslist.org", "lac", "central LA"},
		{"losangeles.craigslist.org", "lgb", "long beach"},
		{"chicago.craigslist.org", "chc", "city of chicago"},
		{"chicago.craigslist.org", "nch", "north chicagoland"},
		{"chicago.craigslist.org", "wcl", "west chicagoland"},
		{"chicago.craigslist.org", "sox", "south chicagoland"},
		{"washingtondc.craigslist.org", "doc", "district of columbia"},
		{"washingtondc.craigslist.org", "nva", "northern virginia"},
		{"washingtondc.craigslist.org", "mld", "maryland"},
		{"seattle.craigslist.org", "see", "seattle"},
		{"seattle.craigslist.org", "est", "eastside"},
		{"seattle.craigslist.org", "tac", "tacoma / pierce"},
		{"vancouver.craigslist.ca", "van", "vancouver city"},
		{"vancouver.craigslist.ca", "bnc", "burnaby / new west"},
		{"vancouver.craigslist.ca", "rch", "richmond"},
		{"toronto.craigslist.ca", "tor", "city of toronto"},
		{"toronto.craigslist.ca", "mss", "mississauga"},
		{"toronto.craigslist.ca", "yrk", "york region"},
	};

	/**
	 * The home page's columns, in order: heading, the heading's own link ("" for a plain heading),
	 * then "code label" entries. "apts" is the apartments link (/cgi-bin/apartments.cgi), "fua" and
	 * "cta" the entries the app splits into by-owner and by-dealer ones.
	 */
	static final String[][] COLUMNS = {
		{"community", "ccc/", "act activities", "ats artists", "kid childcare", "cls classes",
			"eve events", "com general", "grp groups", "vnn local news", "laf lost+found",
			"muc musicians", "pet pets", "pol politics", "rid rideshare", "vol volunteers"},
		{"personals", "", "stp strictly platonic", "w4w women seek women", "w4m women seeking men",
			"m4w men seeking women", "m4m men seeking men", "msr misc romance",
			"cas casual encounters", "mis missed connections", "rnr rants and raves"},
		{"discussion forums", "forums/", "forums/?forumID=3 apple", "forums/?forumID=8 bikes",
			"forums/?forumID=12 food", "forums/?forumID=20 music"},
		{"housing", "hhh/", "apts apts / housing", "swp housing swap", "hsw housing wanted",
			"off office / commercial", "prk parking / storage", "rea real estate for sale",
			"roo rooms / shared", "sub sublets / temporary", "vac vacation rentals"},
		{"for sale", "sss/", "ata antiques", "ppa appliances", "ara arts+crafts", "pta auto parts",
			"baa baby+kids", "bar barter", "haa beauty+hlth", "bik bicycles", "boa boats",
			"bka books", "bfa business", "cta cars+trucks", "emd cds/dvd/vhs", "moa cell phones",
			"cla clothes+acc", "clt collectibles", "sya computers", "ela electronics",
			"gra farm+garden", "zip free", "fua furniture", "gms garage sale", "foa general",
			"hsa household", "jwa jewelry", "maa materials", "mca motorcycles",
			"msa musical instruments", "pha photo+video", "rva recreational vehicles",
			"sga sporting goods", "tia tickets", "tla tools", "taa toys+games", "vga video gaming",
			"wan wanted"},
		{"services", "bbb/", "aos automotive", "cps computer", "crs creative", "cys cycle",
			"evs event", "fgs farm+garden", "fns financial", "hss household", "lbs labor/move",
			"lgs legal", "lss lessons", "mas marine", "pas pet", "rts real estate",
			"sks skill'd trade", "biz sm biz ads", "thp therapeutic", "trv travel/vac",
			"wet write/ed/tr8"},
		{"jobs", "jjj/", "acc accounting+finance", "ofc admin / office", "egr arch / engineering",
			"med art / media / design", "sci biotech / science", "bus business / mgmt",
			"csr customer service", "edu education", "fbh food / bev / hosp", "lab general labor",
			"gov government", "hum human resources", "eng internet engineers",
			"lgl legal / paralegal", "mnu manufacturing", "mar marketing / pr / ad",
			"hea medical / health", "npo nonprofit sector", "rej real estate",
			"ret retail / wholesale", "sls sales / biz dev", "spa salon / spa / fitness",
			"sec security", "trd skilled trade / craft", "sof software / qa / dba",
			"sad systems / network", "tch technical support", "trp transport",
			"tfr tv / film / video", "web web / info design", "wri writing / editing",
			"etc et cetera"},
		{"gigs", "ggg/", "cpg computer", "crg creative", "cwg crew", "dmg domestic", "evg event",
			"lbg labor", "tlg talent", "wrg writing"},
		{"resumes", "res/"},
	};

	/** Entries that stand for several posting categories: code, then the codes it gathers. */
	static final String[][] SPLITS = {
		{"fua", "fuo", "fud"},
		{"cta", "cto", "ctd"},
		{"aap", "nfa", "abo"},
	};

	/** Labels of the posting categories that the home page names only through a split entry. */
	static final String[][] SPLIT_LABELS = {
		{"fuo", "furniture - by owner"}, {"fud", "furniture - by dealer"},
		{"cto", "cars+trucks - by owner"}, {"ctd", "cars+trucks - by dealer"},
		{"nfa", "apts - no fee"}, {"abo", "apts - by owner"}, {"res", "resumes"},
	};

	/**
	 * The posting form's first page: type code, title, and either the section whose categories the
	 * next page offers or the one category the type posts in.
	 */
	static final String[][] POST_TYPES = {
		{"jo", "Job Offered", "jobs"},
		{"go", "Gig Offered", "gigs"},
		{"rj", "Resume / Job Wanted", "res"},
		{"ho", "Housing Offered", "housing"},
		{"hw", "Housing Wanted", "hsw"},
		{"fs", "For Sale", "for sale"},
		{"iw", "Item Wanted", "wan"},
		{"so", "Service Offered", "services"},
		{"pr", "Personal / Romance", "personals"},
		{"c", "Community", "community"},
		{"e", "Event", "eve"},
	};

	/** Accounts: e-mail, password, and how a login with them goes (ok, verify, reset). */
	static final String[][] ACCOUNTS = {
		{"seller@example.com", "opensesame", "ok"},
		{"checked@example.com", "opensesame", "verify"},
		{"expired@example.com", "opensesame", "reset"},
	};

	/**
	 * Hand-written postings: category, title, price ("" for none), location, body. They come first
	 * in their categories; every category then gets FILLER made-up ones.
	 */
	static final String[][] POSTINGS = {
		{"fuo", "oak dining table with four chairs", "180", "mission district",
			"Solid oak table, 6 ft long, with four matching chairs. A few light scratches on the top.\nCall 415-555-0134 after 5pm."},
		{"fuo", "blue velvet sofa", "250", "inner sunset",
			"Three seat sofa in blue velvet, no pets, no smoke. You haul it away."},
		{"fuo", "pine bookcase, five shelves", "45", "noe valley",
			"Tall pine bookcase, easy to take apart for moving."},
		{"fud", "new walnut coffee table", "320", "soma",
			"Brand new walnut coffee table from our showroom, delivery available."},
		{"cto", "2004 honda civic, 150k miles", "3200", "daly city",
			"Runs great, new tires and brakes, clean title in hand. Manual transmission.\nText (415) 555-0188."},
		{"ctd", "2015 toyota corolla le, one owner", "8900", "oakland",
			"Dealer maintained, warranty available. Financing on approved credit."},
		{"bik", "road bike 54cm, shimano 105", "450", "berkeley",
			"Aluminium frame road bike, 54cm, shimano 105 groupset, recently tuned. Call 510.555.0147."},
		{"ela", "flat screen tv, 42 inch", "120", "richmond district",
			"42 inch flat screen tv with remote and wall mount. Works perfectly."},
		{"sya", "laptop 13 inch, 8gb ram", "300", "palo alto",
			"13 inch laptop, 8gb ram, 256gb drive, charger included. Battery holds three hours."},
		{"zip", "free moving boxes", "", "bernal heights",
			"About twenty moving boxes, folded flat, free to whoever picks them up."},
		{"abo", "sunny one bedroom near the park", "1650", "outer richmond",
			"Bright one bedroom apartment, hardwood floors, laundry in the building, no fee."},
		{"cas", "coffee and a long walk - w4m - 29", "", "north beach",
			"Looking for someone to share coffee and a walk along the water."},
	};

	/** Words that, with the category's label, make up the titles of the made-up postings. */
	static final String[] FILLER = {"vintage", "like new", "compact", "classic", "sturdy", "barely used"};
	static final String[] FILLER_OTHER = {"reliable", "affordable", "experienced", "friendly", "local", "weekend"};
	static final String[] FILLER_PERSONALS = {"coffee date", "walks and talks", "new in town", "movie buddy",
		"dinner and drinks", "hiking partner"};

	/** Neighbourhoods named in the made-up postings. */
	static final String[] PLACES = {"downtown", "north end", "east side", "west side", "old town",
		"riverside", "university district", "harbor"};

	/** One posting; metro is null for the postings every metro shows. */
	static final class Posting {
		int id;
		String category, title, price, location, body, metro, replyTo;
		boolean replyPage;
		int images;
		long time;
	}

	/** Category code to label, every code the home page or the posting form names. */
	static final Map<String, String> LABELS = new LinkedHashMap<String, String>();
	/** Section heading to its posting categories. */
	static final Map<String, List<String>> SECTION_CATEGORIES = new LinkedHashMap<String, List<String>>();
	/** Browse code (a posting category, a split entry or a heading link) to its posting categories. */
	static final Map<String, List<String>> GROUPS = new LinkedHashMap<String, List<String>>();

	static {
		for (String[] split : SPLIT_LABELS)
			LABELS.put(split[0], split[1]);
		for (String[] column : COLUMNS) {
			if (column[0].endsWith("forums"))
				continue;
			List<String> leaves = new ArrayList<String>();
			for (int i = 2; i < column.length; i++) {
				String code = column[i].substring(0, column[i].indexOf(' '));
				LABELS.put(code.equals("apts") ? "aap" : code, column[i].substring(code.length() + 1));
				List<String> parts = split(code.equals("apts") ? "aap" : code);
				if (!code.equals("apts"))
					GROUPS.put(code, parts);
				leaves.addAll(parts);
			}
			if (column.length == 2)
				leaves.add(column[1].replace("/", ""));
			SECTION_CATEGORIES.put(column[0], leaves);
			for (String leaf : leaves)
				GROUPS.put(leaf, List.of(leaf));
			if (column[1].length() > 0) {
				GROUPS.put(column[1].replace("/", ""), leaves);
				LABELS.putIfAbsent(column[1].replace("/", ""), column[0]);
			}
		}
		for (String[] split : SPLITS)
			GROUPS.put(split[0], split(split[0]));
	}

	private static List<String> split(String code) {
		for (String[] split : SPLITS)
			if (split[0].equals(code))
				return List.of(split[1], split[2]);
		return List.of(code);
	}

	/**
	 * The postings every metro shows, newest first: the hand-written ones, then per category six
	 * made-up ones. Ids count up from 10001; even ids give a reply-to address, odd ids a reply page.
	 */
	static List<Posting> catalogue(long now) {
		List<Posting> list = new ArrayList<Posting>();
		for (String[] p : POSTINGS)
			list.add(posting(list.size(), p[0], p[1], p[2], p[3], p[4], now));
		for (Map.Entry<String, List<String>> section : SECTION_CATEGORIES.entrySet()) {
			for (String category : section.getValue()) {
				String label = LABELS.get(category);
				for (int k = 0; k < FILLER.length; k++) {
					int n = list.size();
					String place = PLACES[n % PLACES.length];
					String title, price = "";
					if (section.getKey().equals("personals")) {
						String[] tags = {"w4m", "w4w", "m4w", "m4m"};
						title = FILLER_PERSONALS[k] + " - " + tags[k % 4] + " - " + (24 + n % 30);
					} else if (section.getKey().equals("jobs") || section.getKey().equals("gigs")) {
						title = label + " opening (" + (k % 2 == 0 ? "full time" : "part time") + ")";
					} else if (section.getKey().equals("for sale") || section.getKey().equals("housing")) {
						title = FILLER[k] + " " + label;
						if (section.getKey().equals("housing"))
							price = String.valueOf(700 + (n * 53 % 30) * 50);
						else if (!category.equals("zip"))
							price = String.valueOf(5 + (n * 37 % 60) * 10);
					} else {
						title = FILLER_OTHER[k] + " " + label;
					}
					String body = Character.toUpperCase(title.charAt(0)) + title.substring(1)
						+ ", as described. Ask for details; meet in " + place + ".";
					if (n % 4 < 2)
						body += " Call or text 415-555-0" + (100 + n % 900) + ".";
					list.add(posting(n, category, title, price, place, body, now));
				}
			}
		}
		return list;
	}

	private static Posting posting(int n, String category, String title, String price,
			String location, String body, long now) {
		Posting p = new Posting();
		p.id = 10001 + n;
		p.category = category;
		p.title = title;
		p.price = price;
		p.location = location;
		p.body = body;
		p.replyPage = p.id % 2 == 1;
		p.replyTo = "seller" + p.id + "@example.com";
		p.images = n % 3 == 2 ? 0 : 2 - n % 3;
		p.time = now - (n * 23L + 7) * 60 * 1000;
		return p;
	}
}
