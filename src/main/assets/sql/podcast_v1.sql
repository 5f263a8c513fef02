-- Podcast database schema (DtPodcastDatabase.sqlite3). Run on create and again on every open, so
-- tables use IF NOT EXISTS and the views are dropped and created again.
-- Titles are stored split: a leading article in TitlePrefix, the rest in Title (sorting uses
-- Title); the detail views give the whole title as FullTitle.

CREATE TABLE IF NOT EXISTS Podcast (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    FeedUrl TEXT NOT NULL,
    TitlePrefix TEXT,
    Title TEXT,
    Author TEXT,
    Description TEXT,
    ImageUri TEXT,
    ArtworkPath TEXT,
    Featured INTEGER,
    Valid INTEGER,
    Username TEXT,
    Password TEXT,
    FromCloud INTEGER,
    Pinned INTEGER,
    LastUpdate DATETIME,
    NextUpdate DATETIME
);

CREATE INDEX IF NOT EXISTS PodcastFeedUrlIndex ON Podcast(FeedUrl);

CREATE TABLE IF NOT EXISTS Episode (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    PodcastId INTEGER NOT NULL,
    SourceUri TEXT NOT NULL,
    TitlePrefix TEXT,
    Title TEXT,
    Synopsis TEXT,
    Description TEXT,
    Type TEXT,
    Size INTEGER,
    Duration INTEGER,
    PublicationDate DATETIME,
    IsNew INTEGER,
    Location TEXT,
    PartialLocation TEXT,
    LastPlayPosition INTEGER,
    FurthestPlayPosition INTEGER,
    PlayCount INTEGER,
    Rating INTEGER,
    Pinned INTEGER
);

CREATE INDEX IF NOT EXISTS EpisodePodcastIndex ON Episode(PodcastId);

CREATE TABLE IF NOT EXISTS Subscription (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    PodcastId INTEGER NOT NULL,
    AutoDownload INTEGER
);

-- A search is either a text search (SearchTerms) or a directory category (CategoryId).
CREATE TABLE IF NOT EXISTS SearchHistory (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    SearchTerms TEXT,
    CategoryId INTEGER,
    SearchTime DATETIME
);

CREATE TABLE IF NOT EXISTS SearchResult (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    SearchId INTEGER NOT NULL,
    PodcastId INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS PropertyRecord (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    Key TEXT NOT NULL UNIQUE,
    Value TEXT
);

CREATE TABLE IF NOT EXISTS RelatedPodcasts (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    Podcast1Id INTEGER NOT NULL,
    Podcast2Id INTEGER NOT NULL
);

-- A podcast with its subscription, download and listening counts.
DROP VIEW IF EXISTS PodcastDetail;
CREATE VIEW PodcastDetail AS SELECT Podcast.*,
    IFNULL(Podcast.TitlePrefix, '') || IFNULL(Podcast.Title, '') AS FullTitle,
    (SELECT COUNT(*) FROM Subscription WHERE Subscription.PodcastId = Podcast._id) AS SubscriptionCount,
    (SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId = Podcast._id) AS EpisodeCount,
    (SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId = Podcast._id AND Episode.Location IS NOT NULL) AS DownloadedCount,
    (SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId = Podcast._id AND Episode.Location IS NULL AND Episode.PartialLocation IS NOT NULL) AS DownloadingCount,
    (SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId = Podcast._id AND Episode.IsNew = 1) AS NewCount,
    (SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId = Podcast._id AND IFNULL(Episode.PlayCount, 0) = 0 AND IFNULL(Episode.FurthestPlayPosition, 0) = 0) AS UnlistenedCount,
    (SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId = Podcast._id AND Episode.Location IS NOT NULL AND IFNULL(Episode.PlayCount, 0) = 0 AND IFNULL(Episode.FurthestPlayPosition, 0) = 0) AS UnlistenedDownloadedCount
FROM Podcast;

-- An episode with its podcast's title and artwork; Unlistened is 1 until it has been played.
DROP VIEW IF EXISTS EpisodeDetail;
CREATE VIEW EpisodeDetail AS SELECT Episode.*,
    IFNULL(Episode.TitlePrefix, '') || IFNULL(Episode.Title, '') AS FullTitle,
    IFNULL(Podcast.TitlePrefix, '') || IFNULL(Podcast.Title, '') AS PodcastTitle,
    Podcast.ArtworkPath AS PodcastArtworkPath,
    Podcast.ImageUri AS PodcastArtworkUri,
    Podcast.Description AS PodcastDescription,
    Podcast.Author AS Author,
    CASE WHEN IFNULL(Episode.PlayCount, 0) = 0 AND IFNULL(Episode.FurthestPlayPosition, 0) = 0 THEN 1 ELSE 0 END AS Unlistened,
    EXISTS (SELECT 1 FROM Subscription WHERE Subscription.PodcastId = Episode.PodcastId) AS PodcastSubscribed
FROM Episode
LEFT OUTER JOIN Podcast ON Episode.PodcastId = Podcast._id;

-- Directory and search results: the podcasts a search returned, with their details.
DROP VIEW IF EXISTS SearchResultDetail;
CREATE VIEW SearchResultDetail AS SELECT PodcastDetail.*, SearchResult.SearchId AS SearchId, SearchResult._id AS SearchResultId,
    SearchHistory.SearchTerms AS SearchTerms, SearchHistory.CategoryId AS CategoryId
FROM SearchResult
JOIN PodcastDetail ON SearchResult.PodcastId = PodcastDetail._id
LEFT OUTER JOIN SearchHistory ON SearchResult.SearchId = SearchHistory._id;
